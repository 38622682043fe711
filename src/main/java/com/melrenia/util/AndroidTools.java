/*
 * Provides static helpers that the app's activities and services call for notifications, location
 * lookup, calendar insertion, shared-file and cloud-file dialogs, file sizing and typing, media
 * thumbnails, sharing to other apps and device queries. The three showNotify variants share a
 * running counter, a wake lock and a keyguard lock held in static fields; restoreScreenOff lets go
 * of the locks a screen-off popup took, and hideNotify resets the counter. The dialog helpers keep
 * the last dialog id and listener in statics that their button handlers read at click time.
 * Location runs through getGPSLocation and isBetterLocation, and address lookups fall back from
 * Geocoder to an HTTP geocoding request. Shared-file and cloud-file taps branch on status into
 * DoChatNetWorker requests, DownloadManager tasks recorded in the database, or openLinkApp.
 */
package com.melrenia.util;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DownloadManager;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.graphics.Rect;
import android.location.Address;
import android.location.Criteria;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.net.http.AndroidHttpClient;
import android.os.AsyncTask;
import android.os.BatteryManager;
import android.os.Build;
import android.os.PowerManager;
import android.provider.MediaStore;
import android.telephony.CellLocation;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RemoteViews;
import android.widget.TextView;

import com.melrenia.app.CustomDialog;
import com.melrenia.app.CustomShareFileDialog;
import com.melrenia.nearbig.NearbigDef;
import com.melrenia.nearbig.NeMoimActivity;
import com.melrenia.nearbig.PopviewAlrimActivity;
import com.melrenia.nearbig.R;
import com.melrenia.nearbig.board.BoardTools;
import com.melrenia.nearbig.board.FileListViewActivity;
import com.melrenia.nearbig.cloud.dropbox.DropBoxLinkActivity4Direct;
import com.melrenia.nearbig.cloud.dropbox.DropBoxTools;
import com.melrenia.nearbig.cloud.googledrive.GoogleDriveLinkActivity4Direct;
import com.melrenia.nearbig.cloud.googledrive.GoogleDriveTools;
import com.melrenia.nearbig.cloud.onedrive.OneDriveLinkActivity4Direct;
import com.melrenia.nearbig.conf.NMConfiguration;
import com.melrenia.nearbig.data.ChatRoomInfo;
import com.melrenia.nearbig.data.FileItem;
import com.melrenia.nearbig.db.MoimDBAdapter;
import com.melrenia.nearbig.db.MoimDBAdapter.SHistoryColumns;
import com.melrenia.nearbig.facebook.FacebookLoginActivity;
import com.melrenia.nearbig.gallery.ImageViewDialog;
import com.melrenia.nearbig.listener.AsyncTaskerUIListener;
import com.melrenia.nearbig.listener.CustmDialogListener;
import com.melrenia.nearbig.listener.FileDownloadRequestListener;
import com.melrenia.nearbig.protocol.ChatRequest;
import com.melrenia.nearbig.protocol.ProtocolTools;
import com.melrenia.nearbig.service.MoimService;
import com.melrenia.nearbig.worker.DoChatNetWorker;
import com.melrenia.punch.PunchClient;
import com.kakao.KakaoLink;
import com.kakao.KakaoTalkLinkMessageBuilder;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.SimpleTimeZone;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds only static members plus one nested adapter, so every field below is process-wide state
 * shared by all callers, whatever context they pass in.
 */
public class AndroidTools {
	
	/**
	 * Wake lock created by the latest screen-off popup; each new popup replaces the reference, and
	 * restoreScreenOff releases whichever one is current and then clears it.
	 */
	private static PowerManager.WakeLock _wl = null;
	/**
	 * Keyguard lock created once and reused by later popups until restoreScreenOff re-enables the
	 * keyguard and sets this back to null.
	 */
	private static KeyguardManager.KeyguardLock _kl = null;

	/**
	 * Running count shown in the custom layout's count view; the push-driven showNotify and the
	 * caller-id showNotify both increment it, and hideNotify sets it to 0 whichever id it cancels.
	 */
	private static int nNotificationCount = 0;
	
	/*
	 ** Moim ID
	 */
	public static int DEF_MOIM_ID = 0xA0000001;
	/**
	 * These fixed ids reuse the prefixes of the computed ids below with a low part of 1, 3 or 5;
	 * computed ids take the key modulo 1,000,000, so a key whose remainder is 1 lands on the same
	 * id, for example getChatNotiID(1) equals DEF_MOIM_ID.
	 */
	public static int DEF_PENDING_MOIM_ID = 0xE0000001;			//pending moim
	public static int DEF_JIIN_ID = 0xD0000001;					//jiin req notification
	public static int DEF_SFUPLOAD_STOP_ID = 0xE0000003;		//SHARE FILE 파일UPLOAD 대기 상태 알림창 ID
	public static int DEF_MAKE_FRIEND_ID = 0xE0000005;			//친구 신청 알림 창 ID

	/**
	 * Ring of the last ten notification keys used by checkNotified; instIdx marks the slot to fill
	 * next and wraps from 9 back to 0.
	 */
	private static ArrayList<String> notiedMessageID		   = new ArrayList<String>(10);
	private static int instIdx = 0;
	
	/**
	 * Calendar provider authorities; getCalendarUri picks the older one on API 7 and below and the
	 * newer one otherwise.
	 */
	private static String CALENDAR_CALENDARS_URI = "content://calendar";
	private static String CALENDAR_CALENDARS_URI_8_PLUS = "content://com.android.calendar";
	
	
	/**
	 * Returns true when the same key is among the last ten recorded, so the caller drops a
	 * repeated push; otherwise records the key and returns false. Synchronized because the ring
	 * and its index are shared static state. Board notices ("B") are never recorded and never
	 * suppressed.
	 */
	public synchronized static boolean checkNotified(String service, String msgid, String bno){
		if(service.equals("B") )	//boardnoti 이면 checking 하지 않는다.
			return false;
		
		String nid;
		// Services "C" and "J", and any service without a board number, key on the message id;
		// others key on the board number. Example: service "P" with bno "77" gives key "P77"
		// whatever the message id is.
		if( service.equals("C") || service.equals("J") || bno == null){
			nid =   service+msgid;
		}else{
			nid =   service+bno;	//bno가 이미 unique 함
		}
		if(notiedMessageID.contains(nid)){
			return true;
		}else{
			// While fewer than ten keys are stored the slot does not exist yet, so add appends;
			// once the list is full, set overwrites the oldest. The index wraps at 10, so the
			// eleventh new key replaces the first.
			if(notiedMessageID.size() > instIdx)	notiedMessageID.set(instIdx++, nid);
			else									notiedMessageID.add(instIdx++, nid);
			instIdx%=10;
		}
		return false;
	}
	/**
	 * Maps a numeric room string to an id under the 0xB prefix; an unparsable string counts as 0.
	 * The remainder stays below 1,000,000, which fits in the low 20 bits (0x100000 is 1,048,576),
	 * so it never touches the prefix nibble. Example: room "12345678" gives 345678 = 0x5464E, id
	 * 0xB005464E.
	 */
	public static int getChatRNUMNotiID(String roomNum){
		long rm=0;
		try{  rm = Long.parseLong(roomNum);}catch(Exception e){} 
		return 0xB0000000 | (int)(rm % 1000000) ;
	}
	/**
	 * Same scheme with prefix 0xA for a numeric room id. A negative id gives a negative remainder
	 * whose own high bits are already set, so the OR leaves that value unchanged.
	 */
	public static int getChatNotiID(long roomID){
		return 0xA0000000 | (int)(roomID % 1000000) ;
	}
	
	public static int getJiinNotiID(long uopk){
		return 0xD0000000 | (int)(uopk % 1000000) ;
	}
	/**
	 * Returns the bare 0xE0000000 for every file id, so all notices posted under this id share one
	 * slot.
	 */
	public static int getSharedFileID(long fileId){
		return 0xE0000000;
	}
	public static int getExtNotiID(long extId){
		return 0xF0000000 | (int)(extId % 1000000) ;
	}
	/**
	 * Prefix 0x9 for schedule-day notices. Like every prefix here it sets the sign bit, so all
	 * these ids are negative ints.
	 */
	public static int getMoimScheduleDayNotiID(long msdSeq){
		return 0x90000000 | (int)(msdSeq % 1000000) ;
	}
	
	/**
	 * Posts the push-driven notice for a service code: "C" opens a chat, "B" the board item, "J"
	 * the second main tab, anything else the main screen. Unless av is "F", a repeated key, a
	 * missing or disabled alarm setting, or av "N" suppresses it; "F" skips both checks. When the
	 * screen is off and the popup option is on, it also wakes the device and starts
	 * PopviewAlrimActivity.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public static void showNotify(Context _context, String service, String av, String msg, String rm, String mi, String bno, String gpk, String tuopk, String ft){
		if(!"F".equals(av) ){
			if(checkNotified(service, mi, bno))		//checking
				return;
		}

		final NMConfiguration conf = NMConfiguration.getInstance(_context);
		if(!"F".equals(av) ){
			if(!(conf.getAlrimConfig() != null && conf.getAlrimConfig().isAlrimSet() && !av.equals("N")) )
				return;
		}
		
		// The counter rises before the service branch, so it counts every posted notice, including
		// the silent board ones.
		nNotificationCount++;
		String notiTitle = _context.getString(R.string.lb_noti_title);
		if(msg == null || msg.length() == 0)		{
			msg = _context.getString(R.string.msg_common_new_message);
		}
		// Board notices post without sound; every other service plays the configured alarm.
		if(!service.equals("B") && conf.getAlrimConfig() != null)
			conf.getAlrimConfig().playAlrim();
		//Moim
		Intent it=null;
		// Only chat and the default branch assign an id; "B" and "J" keep -1, so those notices
		// share one slot and one PendingIntent request code, and each replaces the one before.
		int _id= -1;
		if(service.equals("C")){
			it = new Intent(_context, NeMoimActivity.class);
			it.addFlags( Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
			it.putExtra("_boot", "C2DM2CHAT");
			it.putExtra("roomNum", rm);
			// Each room gets its own slot, so notices from different rooms stack while repeated
			// ones from one room replace each other.
			_id = getChatRNUMNotiID(rm);
			
		}else if(service.equals("B")){
			
			it = new Intent(_context, NeMoimActivity.class);
			it.addFlags( Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
			it.putExtra("_boot", "C2DM2BOARD");
			it.putExtra("gpk", "-2");//-2를 주워 board menu에 처리한다.
			it.putExtra("uopk", tuopk);
			it.putExtra("bno", bno);
			it.putExtra("type", gpk);

		}else if(service.equals("J")){
			it = new Intent(_context, NeMoimActivity.class);
			it.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);			//on Resume 호출되게 하는 plag
			it.putExtra("_boot", "SHOWTAB");
			it.putExtra("SHOWTAB_MAIN", 2);
			
			if(ft != null && ft.equals("3")){	//친구 승인 시
				it.putExtra("SHOWTAB_SUB", 3);
			}else{
				it.putExtra("SHOWTAB_SUB", 0);
			}
		}else{
			it = new Intent(_context, NeMoimActivity.class);
			it.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);			//on Resume 호출되게 하는 plag
			_id = DEF_MOIM_ID;
		}
	    NotificationManager nm =  (NotificationManager)_context.getSystemService(Context.NOTIFICATION_SERVICE);
	      
	      //*** custom notification 	
	  	  final RemoteViews contentView = new RemoteViews(_context.getPackageName(), R.layout.notification_layout);
	  	  // The custom layout shows the app icon, the title, the running count, the message and
	  	  // the current time formatted "a h:mm" (AM/PM marker, hour, minutes).
	  	  contentView.setImageViewResource(R.id.ntimage, R.drawable.icon);
	  	  contentView.setTextViewText(R.id.nttitle, notiTitle);
	  	  contentView.setTextViewText(R.id.ntcount, Integer.toString(nNotificationCount));
	  	  contentView.setTextViewText(R.id.nttext, msg);
	  	  contentView.setTextViewText(R.id.nttime, DateTimeUtil.getFormatString("a h:mm"));

	  	  // PendingIntents match on the intent's action, data, type, class and categories plus the
	  	  // request code, never on extras. The notification id is the request code, so
	  	  // FLAG_UPDATE_CURRENT puts this call's extras only into the PendingIntent of that id.
	  	  PendingIntent contentIntent = PendingIntent.getActivity(_context, _id,it, PendingIntent.FLAG_UPDATE_CURRENT); 
	  	  
	  	  int notiIconRid = R.drawable.icon;
	  	  if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
	  	  	  notiIconRid = R.drawable.icon_transperent;
		  }
		  Notification notification;
	  	  // The Builder exists from API 11; older versions fill the Notification fields directly.
	  	  // getNotification is used because build() only exists from API 16.
	  	  if (Build.VERSION.SDK_INT>= Build.VERSION_CODES.HONEYCOMB) {
	  		  Notification.Builder builder = new Notification.Builder(_context) ;
	  		  	builder.setSmallIcon(notiIconRid) 
	  		  	.setTicker(notiTitle) 
	  		  	.setWhen(System.currentTimeMillis()) 
	  		  	.setContent(contentView)
	  		  	.setContentIntent(contentIntent); 
	  		  notification = builder.getNotification(); 
	  	  }else{
	  		  notification = new Notification(notiIconRid, notiTitle 	, System.currentTimeMillis());
	  		  notification.contentView = contentView;
	  	  	  notification.contentIntent = contentIntent;
	  	  }
	  	  // AUTO_CANCEL removes the notice once it is tapped; number is fixed at 1 because the
	  	  // running count is shown inside the custom layout instead.
	  	  notification.flags |= Notification.FLAG_AUTO_CANCEL;
	  	  notification.number = 1;
	  	  
	  	  nm.notify(_id,notification);
	  	  
	  	  PowerManager pm = (PowerManager)_context.getSystemService(Context.POWER_SERVICE);
	  	  boolean isScreenOn = pm.isScreenOn();
	  	  
	  	  
	      // The popup appears only when the screen is off, the user enabled the screen-off popup,
	      // and there is message text to show.
	      if(!isScreenOn && conf.getAlrimConfig() != null && conf.getAlrimConfig().isPopupScreenOff() &&  msg != null && msg.length() != 0){
	  	  	/********* screen off 일 때 알림을 보여준다 *******/
	  	  	String[] tokens = msg.split(":");

	  	  	// FULL_WAKE_LOCK with ACQUIRE_CAUSES_WAKEUP turns the screen on; the 5000 ms timeout
	  	  	// lets the lock go on its own if restoreScreenOff is never called.
	  	  	_wl = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP , "NearBig");
	  	  	_wl.acquire(5000);
				  	  	
	  	  	KeyguardManager km = (KeyguardManager)_context.getSystemService(Context.KEYGUARD_SERVICE);
	  	  	// The keyguard lock is created once and kept, so a single reenableKeyguard in
	  	  	// restoreScreenOff undoes every popup's disableKeyguard.
	  	  	if(_kl == null)	_kl = km.newKeyguardLock("NearBig");
	  	  	_kl.disableKeyguard();
			        
			PopviewAlrimActivity.setExecIntent(it);
      		// The popup is started from the application context, which has no task of its own, so
      		// NEW_TASK is required; SINGLE_TOP reuses a popup already on top.
      		Intent alit = new Intent(_context, PopviewAlrimActivity.class);
      		/******post 때매 새 태스크로 띄운다. ***/
      		alit.addFlags( Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP );
      		// A message "Title:Body" splits into popup title "Title" and body "Body"; only the
      		// first two parts are used, so "a:b:c" shows body "b". Without a colon the
      		// notification title and the whole message are used.
      		if(tokens.length >1){
      			alit.putExtra("_alrimTitle" ,	tokens[0]);
      			alit.putExtra("_alrimMessage" ,	tokens[1]);
      			
      		}else{
      			alit.putExtra("_alrimTitle" ,	notiTitle);
      			alit.putExtra("_alrimMessage" ,	tokens[0]);
      		}
      		_context.getApplicationContext().startActivity(alit);
      		
	  	  	
	      }
		
	}

	/**
	 * Posts a notice under a caller-chosen id with a caller-built target intent. It has no repeat
	 * check and hides the count view; bFirst decides whether the alarm sound plays, so later
	 * updates under the same id can post silently. The PendingIntent is ONE_SHOT, so it can be
	 * sent only once, and the id doubles as its request code.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public static void showNotify(Context _context, int _ID, String sv, String mi, Intent it, String notiTitle, String notiMsg, boolean bFirst){
		final NMConfiguration conf = NMConfiguration.getInstance(_context);
		Log.d("moim", "conf:" + conf.getAlrimConfig() + " " + (conf.getAlrimConfig() != null && conf.getAlrimConfig().isAlrimSet()));
		if(!(conf.getAlrimConfig() != null && conf.getAlrimConfig().isAlrimSet() ) )
			return;
		
		nNotificationCount++;
		if(notiTitle == null)		{
			notiTitle = _context.getString(R.string.lb_noti_title);
		}
		if(notiMsg == null || notiMsg.length() == 0)		{
			notiMsg = _context.getString(R.string.msg_common_new_message);
		}
		if(conf.getAlrimConfig() != null && bFirst)
			conf.getAlrimConfig().playAlrim();

	    NotificationManager nm =  (NotificationManager)_context.getSystemService(Context.NOTIFICATION_SERVICE);

	      //*** custom notification 	
	  	  final RemoteViews contentView = new RemoteViews(_context.getPackageName(), R.layout.notification_layout);
	  	  contentView.setImageViewResource(R.id.ntimage, R.drawable.icon);
	  	  contentView.setTextViewText(R.id.nttitle, notiTitle);
	  	  contentView.setTextViewText(R.id.ntcount, Integer.toString(nNotificationCount));
	  	  contentView.setTextViewText(R.id.nttext, notiMsg);
	  	  contentView.setTextViewText(R.id.nttime, DateTimeUtil.getFormatString("a h:mm"));
	  	  contentView.setViewVisibility(R.id.ntcount, View.INVISIBLE);
	  	  PendingIntent contentIntent = PendingIntent.getActivity(_context, _ID,it, PendingIntent.FLAG_ONE_SHOT|PendingIntent.FLAG_UPDATE_CURRENT); 
	  	  
	  	  int notiIconRid = R.drawable.icon;
	  	  if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
	  	  	  notiIconRid = R.drawable.icon_transperent;
		  }
		  Notification notification;
	  	  if (Build.VERSION.SDK_INT>= Build.VERSION_CODES.HONEYCOMB) {
				// Friend-request notices on API 16 and later use the platform InboxStyle with
				// plain title and text instead of the custom view, so a multi-line message can
				// expand.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && _ID == DEF_MAKE_FRIEND_ID) {
		  		  Notification.Builder builder = new Notification.Builder(_context) ;
					builder.setSmallIcon(notiIconRid)
		  		  	.setTicker(notiTitle) 
		  		  	.setWhen(System.currentTimeMillis()) 
		  		  	.setContentTitle(notiTitle)
		  		  	.setContentText(notiMsg)
		  		  	.setContentIntent(contentIntent) 
		  		  	.setNumber(10);
					String[] notiLines = notiMsg.split("\n");
					int lineCnt = notiLines.length;
					final int maxShowLine = 10;
					Notification.InboxStyle style = new Notification.InboxStyle(builder);
					for (int i = 0; i < lineCnt && i < maxShowLine; i++)
						style.addLine(notiLines[i]);
					if (lineCnt > maxShowLine) {
						style.addLine("...");
						style.setSummaryText(null);
					} else {
						style.setSummaryText(null);
					}
		  		  	builder.setStyle(style);
					// build() is used here because this branch only runs on API 16 or later.
					notification = builder.build();
	  	  		}else{
			  		  Notification.Builder builder = new Notification.Builder(_context) ;
			  		  	builder.setSmallIcon(notiIconRid) 
			  		  	.setTicker(notiTitle) 
			  		  	.setWhen(System.currentTimeMillis()) 
			  		  	.setContent(contentView)
			  		  	.setContentIntent(contentIntent); 
			  		  notification = builder.getNotification(); 
	  	  		}
	  	  }else{
	  		  notification = new Notification(notiIconRid, notiTitle 	, System.currentTimeMillis());
	  		  notification.contentView = contentView;
	  	  	  notification.contentIntent = contentIntent;
	  	  }
	  	  notification.flags |= Notification.FLAG_AUTO_CANCEL;
	  	  // Set after the build, so this 1 replaces the value given to setNumber on the builder.
	  	  notification.number = 1;
	  	  
	  	  nm.notify(_ID, notification);
	  	  
	  	  PowerManager pm = (PowerManager)_context.getSystemService(Context.POWER_SERVICE);
	  	  boolean isScreenOn = pm.isScreenOn();
	  	    	  
	      // getAlrimConfig() is non-null here because the early return above required it.
	      if(!isScreenOn && conf.getAlrimConfig().isPopupScreenOff() &&  notiMsg != null && notiMsg.length() != 0){
	  	  	/********* screen off 일 때 알림을 보여준다 *******/
	  	  	String[] tokens = notiMsg.split(":");

	  	  	_wl = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP , "NearBig");
	  	  	_wl.acquire(5000);
				  	  	
	  	  	KeyguardManager km = (KeyguardManager)_context.getSystemService(Context.KEYGUARD_SERVICE);
	  	  	if(_kl == null)	_kl = km.newKeyguardLock("NearBig");
	  	  	_kl.disableKeyguard();
			        
			PopviewAlrimActivity.setExecIntent(it);
      		Intent alit = new Intent(_context, PopviewAlrimActivity.class);
      		alit.addFlags( Intent.FLAG_ACTIVITY_NEW_TASK  );
      		if(tokens.length >1){
      			alit.putExtra("_alrimTitle" ,	tokens[0]);
      			alit.putExtra("_alrimMessage" ,	tokens[1]);
      			
      		}else{
      			alit.putExtra("_alrimTitle" ,	notiTitle);
      			alit.putExtra("_alrimMessage" ,	tokens[0]);
      		}
      		_context.getApplicationContext().startActivity(alit);
      		
	  	  	
	      }
		
	}

	/**
	 * Posts the upload-waiting notice under the fixed DEF_SFUPLOAD_STOP_ID, so repeated calls
	 * replace one notice; its target opens main tab 10. It does not raise nNotificationCount, and
	 * the count view is hidden anyway. bFirst controls the sound as in the variant above.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public static void showNotify_SFUploadStop(Context _context, String notiTitle, String notiMsg 	, boolean bFirst){
		Intent it = new Intent(_context, NeMoimActivity.class);
		it.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);		//on Resume 호출되게 하는 flag
		it.putExtra("_boot", "SHOWTAB");
		it.putExtra("SHOWTAB_MAIN", 10);
			
		final NMConfiguration conf = NMConfiguration.getInstance(_context);
		Log.d("moim", "conf:" + conf.getAlrimConfig() + " " + (conf.getAlrimConfig() != null && conf.getAlrimConfig().isAlrimSet()));
		if(!(conf.getAlrimConfig() != null && conf.getAlrimConfig().isAlrimSet() ) )
			return;
		
		if(notiTitle == null)		{
			notiTitle = _context.getString(R.string.lb_noti_title);
		}
		if(notiMsg == null || notiMsg.length() == 0)		{
			notiMsg = _context.getString(R.string.msg_common_new_message);
		}
		if(conf.getAlrimConfig() != null && bFirst)
			conf.getAlrimConfig().playAlrim();

	    NotificationManager nm =  (NotificationManager)_context.getSystemService(Context.NOTIFICATION_SERVICE);

	      //*** custom notification 	
	  	  final RemoteViews contentView = new RemoteViews(_context.getPackageName(), R.layout.notification_layout);
	  	  contentView.setImageViewResource(R.id.ntimage, R.drawable.icon);
	  	  contentView.setTextViewText(R.id.nttitle, notiTitle);
	  	  contentView.setTextViewText(R.id.ntcount, Integer.toString(nNotificationCount));
	  	  contentView.setTextViewText(R.id.nttext, notiMsg);
	  	  contentView.setTextViewText(R.id.nttime, DateTimeUtil.getFormatString("a h:mm"));
	  	  contentView.setViewVisibility(R.id.ntcount, View.INVISIBLE);
	  	  // Request code 0 here, so every call updates the extras of the same ONE_SHOT
	  	  // PendingIntent.
	  	  PendingIntent contentIntent = PendingIntent.getActivity(_context, 0,it, PendingIntent.FLAG_ONE_SHOT|PendingIntent.FLAG_UPDATE_CURRENT); 
	  	  
	  	  int notiIconRid = R.drawable.icon;
	  	  if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
	  	  	  notiIconRid = R.drawable.icon_transperent;
		  }
	  	  Notification notification;
	  	  if (Build.VERSION.SDK_INT>= Build.VERSION_CODES.HONEYCOMB) {
	  		  Notification.Builder builder = new Notification.Builder(_context) ;
	  		  	builder.setSmallIcon(notiIconRid) 
	  		  	.setTicker(notiTitle) 
	  		  	.setWhen(System.currentTimeMillis()) 
	  		  	.setContent(contentView)
	  		  	.setContentIntent(contentIntent); 
	  		  notification = builder.getNotification(); 
	  	  }else{
	  		  notification = new Notification(notiIconRid, notiTitle 	, System.currentTimeMillis());
	  		  notification.contentView = contentView;
	  	  	  notification.contentIntent = contentIntent;
	  	  }
	  	  notification.flags |= Notification.FLAG_AUTO_CANCEL;
	  	  notification.number = 1;
	  	  
	  	  nm.notify(DEF_SFUPLOAD_STOP_ID,notification);
	
	  	  PowerManager pm = (PowerManager)_context.getSystemService(Context.POWER_SERVICE);
	  	  boolean isScreenOn = pm.isScreenOn();
	  	  
	  	  
	      if(!isScreenOn && conf.getAlrimConfig().isPopupScreenOff() &&  notiMsg != null && notiMsg.length() != 0){
	  	  	/********* screen off 일 때 알림을 보여준다 *******/
	  	  	String[] tokens = notiMsg.split(":");

	  	  	_wl = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP , "NearBig");
	  	  	_wl.acquire(5000);
				  	  	
	  	  	KeyguardManager km = (KeyguardManager)_context.getSystemService(Context.KEYGUARD_SERVICE);
	  	  	if(_kl == null)	_kl = km.newKeyguardLock("NearBig");
	  	  	_kl.disableKeyguard();
			        
			PopviewAlrimActivity.setExecIntent(it);
      		Intent alit = new Intent(_context, PopviewAlrimActivity.class);
      		/******post 때매 새 태스크로 띄운다. ***/
      		alit.addFlags( Intent.FLAG_ACTIVITY_NEW_TASK );
      		if(tokens.length >1){
      			alit.putExtra("_alrimTitle" ,	tokens[0]);
      			alit.putExtra("_alrimMessage" ,	tokens[1]);
      			
      		}else{
      			alit.putExtra("_alrimTitle" ,	notiTitle);
      			alit.putExtra("_alrimMessage" ,	tokens[0]);
      		}
      		_context.getApplicationContext().startActivity(alit);
      		
	  	  	
	      }
		
	}
	
	
	/**
	 * Cancels one id but resets the shared counter for every notice, so the next push-driven
	 * notice shows a count of 1.
	 */
	public static void hideNotify(Context _context, int _ID){
	    NotificationManager nm =  (NotificationManager)_context.getSystemService(Context.NOTIFICATION_SERVICE);
	    nm.cancel(_ID);
	    nNotificationCount = 0;
	}
	
	/**
	 * Undoes a screen-off popup by re-enabling the keyguard and letting the wake lock go, then
	 * nulls both fields so the next popup creates new ones. With both fields already null it only
	 * clears them.
	 */
	public static void restoreScreenOff() {
		if ( _kl !=null) 	_kl.reenableKeyguard();
		if ( _wl !=null) {
			// The extra acquire() gives release() a held count to drop even when the 5000 ms
			// timeout from the popup has already let the lock go.
			_wl.acquire();
			 _wl.release();;
		} 
	  	_wl = null;
	  	_kl = null;
	}
	
	/**
	 * Appends contents to the calendar authority for this API level; example: "/reminders" on API
	 * 8 and later gives the reminders table of the com.android.calendar provider.
	 */
	public static Uri getCalendarUri(String contents) {
	    String CALENDAR_URI = CALENDAR_CALENDARS_URI_8_PLUS;
	    // Android 2.1 이하(API 7 이하)는 이전 calendar provider 사용
	    if (Integer.parseInt(Build.VERSION.SDK) <= 7) {
	        CALENDAR_URI = CALENDAR_CALENDARS_URI;
	    }
	    return Uri.parse(CALENDAR_URI + contents);
	}	
	
	/**
	 * Overload that uses row 0 as the reference row when bFixedHeight is true.
	 */
	public static void setListViewHeightBasedOnChildren(ListView listView, boolean bFixedHeight) {
		setListViewHeightBasedOnChildren(listView, bFixedHeight, 0);
    } 
	
    /**
     * Sets the ListView's height to the sum of its rows plus dividers, so every row is laid out at
     * once and the list itself has nothing to scroll. Does nothing when the list has no adapter.
     */
    public static void setListViewHeightBasedOnChildren(ListView listView, boolean bFixedHeight, int refIdx) {
        ListAdapter listAdapter = listView.getAdapter(); 
        if (listAdapter == null) {
            return;
        }
        int totalHeight = 0;
        View listItem;
        // The width is passed with UNSPECIFIED mode, so rows measure to their natural size rather
        // than to the list's width.
        int desiredWidth = View.MeasureSpec.makeMeasureSpec(listView.getWidth(), View.MeasureSpec.UNSPECIFIED);
        // Fixed-height mode inflates only the reference row and assumes every row has its height;
        // when refIdx is past the end, the rows add 0.
        if(bFixedHeight){
        	if(refIdx < listAdapter.getCount()){
        		listItem = listAdapter.getView(refIdx, null, listView);
        		listItem.measure(desiredWidth, View.MeasureSpec.UNSPECIFIED);
        		totalHeight = listItem.getMeasuredHeight() * listAdapter.getCount();
        	}
        }else{
	        for (int i = 0; i < listAdapter.getCount(); i++) {
	            listItem = listAdapter.getView(i, null, listView);
	            listItem.measure(desiredWidth, View.MeasureSpec.UNSPECIFIED);
	            totalHeight += listItem.getMeasuredHeight();
	        }
        }
        ViewGroup.LayoutParams params = listView.getLayoutParams();
        // Example: 5 rows of 40 px with a 2 px divider give 200 + 2 × 4 = 208 px.
        params.height = totalHeight + (listView.getDividerHeight() * (listAdapter.getCount() - 1));
        listView.setLayoutParams(params);
        listView.requestLayout();
    }
	    
	/**
	 * 주소를 위도 경도로 변경
	 * @param context
	 * @param address
	 * @param maxResults
	 * @return
	 */
	public static List<Address> getFromLocationName(Context context, String address, int maxResults){
		// Returns Geocoder's result whenever the platform service is present and does not throw,
		// even an empty list; otherwise it falls back to the HTTP geocoding JSON service. Returns
		// null when both fail.
		List<Address> addresses = null;

		Geocoder geoCoder = new Geocoder(context, Locale.getDefault());
		boolean bGoogleFail = true; 
	    if (Geocoder.isPresent()){
	    	try{
	 	        addresses = geoCoder.getFromLocationName(address, maxResults);
	    		bGoogleFail = false;
	    	}catch(Exception ex){
	    		ex.printStackTrace();
	    	}
	    }
	    
	    if(!bGoogleFail) 		return addresses;

		bGoogleFail = true; 
		addresses = null;
	    // The address is URL-encoded with the platform default charset, and the result language
	    // follows the device locale.
	    String googleMapUrl = "http://maps.googleapis.com/maps/api/geocode/json?address="+ URLEncoder.encode(address)+"&sensor=false&language="+Locale.getDefault().getLanguage();
	    AndroidHttpClient ANDROID_HTTP_CLIENT = null;
	    try {
			 ANDROID_HTTP_CLIENT = AndroidHttpClient.newInstance( context.getPackageName());
			 HttpGet httpGet = new HttpGet(googleMapUrl);
			 HttpParams httpParameters = new BasicHttpParams();
			 // 5 s to connect and 10 s to read; a timeout throws into the catch below and leaves
			 // addresses null.
			 int timeoutConnection = 5000;
			 HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
			 int timeoutSocket = 10000;
			 HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);

			 httpGet.setParams(httpParameters);
			 String response = ANDROID_HTTP_CLIENT.execute(httpGet,
			     new BasicResponseHandler());
			 JSONObject googleMapResponse = new JSONObject(response);
			 JSONArray results = (JSONArray)googleMapResponse.get("results");
			// Each result needs geometry.location; entries without it are skipped and do not count
			// toward maxResults.
			if(results!=null && results.length()>0){
				  int cnt = 0;
				  addresses = new ArrayList<Address>();
				  for(int i=0; i<results.length(); i++){
					   JSONObject result = results.getJSONObject(i);
					   if (!result.has("geometry"))	continue;
					   JSONObject geometry = result.getJSONObject("geometry");
					   if(geometry==null ||!geometry.has("location")) continue;
					   JSONObject location = geometry.getJSONObject("location");
					   Address tempAddress = new Address(Locale.getDefault());
					   
					   tempAddress.setLatitude(location.getDouble("lat"));
					   tempAddress.setLongitude(location.getDouble("lng"));
					   
					   if (result.has("formatted_address"))
						   tempAddress.setAddressLine(0, result.getString("formatted_address"));

					      addresses.add(tempAddress);       
					      // Stops once maxResults entries have been added; example: maxResults 2
					      // with five usable results returns the first two.
					      if(++cnt >= maxResults)   break;
				  }
			 }

	    }catch (Exception e) {   e.printStackTrace();	 }finally{
	    	// close() is wrapped because the client is still null when newInstance itself threw.
	    	try{ ANDROID_HTTP_CLIENT.close();}catch(Exception ex){}
	    }
	    
	    return addresses;
	}	

	/**
	 * 위도 경도를 주소로 변경 
	 * @param context
	 * @param latitude
	 * @param longitude
	 * @return
	 */
	public static String getCurrentAddrss( Context context, double latitude, double longitude){
		// Reverse-geocodes to a display string, first from the best of Geocoder's five results,
		// then, when that yields nothing, from the first formatted_address of the HTTP geocoding
		// JSON service. Returns null when both fail.
		String Area = null;
		
		

		Geocoder geoCoder = new Geocoder(context, Locale.getDefault());
	    if (Geocoder.isPresent()){
	    	try{
	        List<Address> addresses = geoCoder.getFromLocation(latitude, longitude, 5);
	        if(addresses.size() > 0) {
	        	
	         Address mAddress = addresses.get(0);
	         // Joins every address line of the first result with spaces, stopping at the first
	         // null line.
	         StringBuffer strbuf = new StringBuffer( 	); 
	         for(int i=0;; i++){
	        	 String buf = mAddress.getAddressLine(i);
	        	 if(buf == null)
	        		 break;
	        	 strbuf.append (buf +" ");
	         }
	         Area = strbuf.toString();

	         // Removes the country and feature names from the joined text; example: "Korea Seoul
	         // Jung-gu 100" with feature "100" becomes "Seoul Jung-gu". replaceAll treats both
	         // names as regular expressions, and a null name throws into the catch, which leads to
	         // the web lookup.
	         Area = Area.replaceAll(mAddress.getCountryName(), "").trim();
	         Area = Area.replaceAll(mAddress.getFeatureName(), "").trim();
	         return Area;
	        }
	    	}catch(Exception e){e.printStackTrace();}
	    }
	    // Reached only when Geocoder is absent, threw, or returned no results, since the success
	    // path returns directly.
	    if(Area != null)			return Area;
	    
	    
	    /*** Geocoder 로 찾지 못하면 구글 geocode API 로 변환 ***/
	    String googleMapUrl = "http://maps.googleapis.com/maps/api/geocode/json?latlng="+ latitude + "," + longitude +"&sensor=false&language="+Locale.getDefault().getLanguage();
	    AndroidHttpClient ANDROID_HTTP_CLIENT = null;
	    try {
			 ANDROID_HTTP_CLIENT = AndroidHttpClient.newInstance( context.getPackageName());
			 HttpGet httpGet = new HttpGet(googleMapUrl);
			 HttpParams httpParameters = new BasicHttpParams();
			 int timeoutConnection = 5000;
			 HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
			 int timeoutSocket = 10000;
			 HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);

			 httpGet.setParams(httpParameters);
			 String response = ANDROID_HTTP_CLIENT.execute(httpGet,
			     new BasicResponseHandler());
			 JSONObject googleMapResponse = new JSONObject(response);
			 JSONArray ja = (JSONArray)googleMapResponse.get("results");
			 for(int i=0; i<ja.length(); i++){
				 JSONObject jo = ja.getJSONObject(i);
				 if(jo.has("formatted_address")){
					 Area = jo.get("formatted_address").toString();
		        	 // Takes the first result that has formatted_address and strips the Korean
		        	 // country-name prefix from it.
		        	 Area = Area.replace("대한민국 ", "");
					 break;
				 }
			 }
			} catch (Exception e) {	e.printStackTrace(); 
			} finally{
				try{ ANDROID_HTTP_CLIENT.close();}catch(Exception ex){}
		    }
		     
		return Area;
	}	

	/**
	 * Returns {latitude, longitude, address} as strings; an exception while formatting or
	 * geocoding leaves the later slots as empty strings. With no location found the coordinates
	 * read "0.0".
	 */
	public static String[] getGPSLocationToString(Context context){
		String []strR = {"","",""};
		double[] latlng =getGPSLocation(context);
		try{
			strR[0] = Double.toString(latlng[0]);
			strR[1] = Double.toString(latlng[1]);
			strR[2] = getCurrentAddrss(context, latlng[0], latlng[1]);
		}catch(Exception e){e.printStackTrace();}
		return strR;
	}
	/**
	 * 현재 위치 가져옴.. PRS 전용
	 * @param context
	 * @return
	 */
	public static String[] getGPSLocation4PRS(Context context){
		// Formats with at most four decimals and a dot separator regardless of device locale;
		// example: 37.566535 gives "37.5665" and 126.97796 gives "126.978", because # drops
		// trailing zeros.
		String []strR = {"",""};
		double[] latlng =getGPSLocation(context);
		try{
			DecimalFormat	df =(DecimalFormat) DecimalFormat.getInstance(java.util.Locale.US);
			df.applyPattern("###.####");
			strR[0] =		df.format(latlng[0]) ;        
			strR[1] =		df.format(latlng[1]) ;        
		}catch(Exception e){e.printStackTrace();}
		return strR;
	}
	
	
    /**
     * Returns {lat, lng} from a last known location, trying the best enabled provider, then the
     * network provider, then a coarse low-power provider, then the serving cell tower; {0, 0}
     * means nothing was found. No new location is requested, so the result can be old.
     */
    public static double[] getGPSLocation(Context context){
		double []latlng = new double[2];
		
    	  Location locationGPS = null; 
    	  Location locationNet = null; 
    	  Location locationBest = null; 
    	  LocationManager lm = null; 
    	  lm = (LocationManager)  context.getSystemService(Context.LOCATION_SERVICE); 
    	  Criteria criteria = new Criteria(); 
    	  // getBestProvider with enabledOnly true returns null when no provider is enabled, which
    	  // is what routes to the network provider.
    	  String provider = lm.getBestProvider(criteria, true); 
    	  // Only one of locationGPS and locationNet is ever fetched, depending on which branch
    	  // runs.
    	  if (provider != null) { 
              locationGPS = lm.getLastKnownLocation(provider); 
          } else { 
              provider = LocationManager.NETWORK_PROVIDER; 
              locationNet = lm.getLastKnownLocation(provider); 
          } 
          if(  (locationGPS == null  &&  locationNet == null) ) { 

        	// The coarse-provider and cell-tower steps run only when READ_PHONE_STATE is granted;
        	// otherwise {0, 0} is returned.
        	if (AppPermissionUtil.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE)) {
	    	  // Relaxed criteria can select a provider that the default criteria did not.
	    	  criteria.setAccuracy(Criteria.ACCURACY_COARSE); 
	    	  criteria.setPowerRequirement(Criteria.POWER_LOW); 
	    	  criteria.setAltitudeRequired(false); 
	    	  criteria.setBearingRequired(false); 
	    	  criteria.setSpeedRequired(false); 
	    	  criteria.setCostAllowed(true); 
	    	  provider = lm.getBestProvider(criteria, true); 
	    	  Location location = provider != null ? lm.getLastKnownLocation(provider) : null; 
	    	   
	    	  boolean isBetter = isBetterLocation(location, locationBest ); 
	    	  if ( location != null && isBetter ) { 
	    		  latlng[0] = location.getLatitude();
	    		  latlng[1] = location.getLongitude();
	    	  }else{ 
	    		  if(locationBest != null){
	    			   latlng[0] = locationBest.getLatitude();
	    			   latlng[1] = locationBest.getLongitude();
	    		  }else{
	    	    	  double gpsLat = 0; 
	    	    	  double gpsLon = 0; 
	
	    	    	  // Last resort: the position of the serving cell tower. GSM cells are looked
	    	    	  // up over HTTP, while CDMA cells report their base-station coordinates
	    	    	  // directly.
	    	    	  TelephonyManager telephonyManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE); 
	    	    	  CellLocation cellLocation = telephonyManager.getCellLocation(); 
	    	    	  if ( cellLocation instanceof GsmCellLocation ) { 
	    	    	        final GsmCellLocation gsmCellLocation = (GsmCellLocation)cellLocation; 
	    
	    	    	        int cellID = gsmCellLocation.getCid(); 
	    	    	        int LAC = gsmCellLocation.getLac(); 
	    
	    	    	        String urlString = "http://www.google.com/glm/mmap"; 
	    	    			HttpURLConnection httpConn = null;
	    	    			try { 
	    	    					URL url = new URL(urlString); 
	    	    					URLConnection conn = url.openConnection(); 
	    	    					httpConn = (HttpURLConnection)conn; 

	    	    					
	    	    					// POST with a binary body built by writeRequest; the reply is
	    	    					// read back with DataInputStream in the same big-endian
	    	    					// layout.
	    	    					httpConn.setRequestMethod("POST"); 
	    	    					httpConn.setDoOutput(true); 
	    	    					httpConn.setDoInput(true); 
	    	    					httpConn.connect(); 

	    	    					OutputStream outputStream = httpConn.getOutputStream(); 
	    	    					writeRequest(outputStream, cellID, LAC); 

	    	    					InputStream inputStream = httpConn.getInputStream(); 
	    	    					
	    	    					DataInputStream dataInputStream = new DataInputStream(inputStream); 
	    	    					
	    	    					// Skips a short and a byte, then reads a status int; 0 means
	    	    					// two ints follow in millionths of a degree, e.g. 37566535
	    	    					// becomes 37.566535. Any other status leaves {0, 0}.
	    	    					dataInputStream.readShort(); 
	    	    					dataInputStream.readByte(); 
	    	    					final int code = dataInputStream.readInt();
	    	    					
	    	    					Log.d("", "***code:"+code);
	    	    					
	    	    					if ( code == 0 ) { 
	    	    							gpsLat = dataInputStream.readInt() / 1000000.0; 
	    	    							gpsLon = dataInputStream.readInt() / 1000000.0; 
	    	    							Log.d("", "***lat:"+gpsLat+"  lng"+gpsLon);
	    	    							dataInputStream.readInt(); 
	    	    							dataInputStream.readInt(); 
	    	    							dataInputStream.readUTF();  
	    	    				
	    	    				} 
	    				
	    	    			} 
	    	    			catch ( MalformedURLException e ) { e.printStackTrace(); } 
	    	    			catch ( IOException e ) { e.printStackTrace(); } 
	    	    			finally { if(httpConn != null) httpConn.disconnect(); }
	    	    	    } 
	    	    	  else if ( cellLocation instanceof CdmaCellLocation ) { 
	    	    	        CdmaCellLocation cdmaCellLocation = (CdmaCellLocation)cellLocation; 
	
	    	    	        // Base-station latitude and longitude are multiplied by 0.25 and
	    	    	        // divided by 3600 to get degrees; example: 540000 × 0.25 = 135000, and
	    	    	        // 135000 / 3600 = 37.5. A cell of neither type leaves {0, 0}.
	    	    	        gpsLat = ( (double)cdmaCellLocation.getBaseStationLatitude() * 0.25 ) / 60.0 / 60.0; 
	    	    	        gpsLon = ( (double)cdmaCellLocation.getBaseStationLongitude() * 0.25 ) / 60.0 / 60.0; 
	    	    	   } 
	    	    		latlng[0] = gpsLat;
	    	    		latlng[1] = gpsLon;
	    		  } 
	       	  }
            } 
          }else{ 
	    	  // Chooses by timestamp, treating a missing location as time 0; example: a GPS-branch
	    	  // location at time 1000 and no network one gives 1000 − 0 > 0, so the first is used.
	    	  // Equal times go to the network branch.
	    	  long GPSLocationTime = 0; 
	    	  if ( null != locationGPS ) { GPSLocationTime = locationGPS.getTime(); } 
	
	    	  long NWLocationTime = 0; 
	    	  if ( null != locationNet ) { NWLocationTime = locationNet.getTime(); } 
	
	    	  if ( 0 < GPSLocationTime - NWLocationTime ) { 
		    		boolean isBetter = isBetterLocation(locationGPS, locationBest ); 
		    		if(isBetter){
			    		latlng[0] = locationGPS.getLatitude();
			    		latlng[1] = locationGPS.getLongitude();
		    		}else{
			    		latlng[0] = locationBest.getLatitude();
			    		latlng[1] = locationBest.getLongitude();
		    		}
	    	  }
	    	  else{ 
		    		boolean isBetter = isBetterLocation(locationNet, locationBest ); 
		    		if(isBetter){
			    		latlng[0] = locationNet.getLatitude();
			    		latlng[1] = locationNet.getLongitude();
		    		}else{
			    		latlng[0] = locationBest.getLatitude();
			    		latlng[1] = locationBest.getLongitude();
		    		}
	    	  } 
         } 
          
      return latlng;
    }
    
    /**
     * Decides whether location should replace currentBestLocation. Any location beats none; one
     * more than two minutes newer wins and one more than two minutes older loses. Within that
     * window it wins if more accurate, if newer and not less accurate, or if newer, no more than
     * 200 less accurate and from the same provider. getAccuracy is a radius in metres, so smaller
     * is better.
     */
    public static boolean isBetterLocation(Location location, Location currentBestLocation) {
		final int TWO_MINUTES = 1000 * 60 * 2;

        if (location == null) {
        	return false;
        }

        if (currentBestLocation == null) {
                // A new location is always better than no location
                return true;
        }

        // Check whether the new location fix is newer or older
        long timeDelta = location.getTime() - currentBestLocation.getTime();
        boolean isSignificantlyNewer = timeDelta > TWO_MINUTES;
        boolean isSignificantlyOlder = timeDelta < -TWO_MINUTES;
        boolean isNewer = timeDelta > 0;

        if (isSignificantlyNewer) {
                return true;
        } else if (isSignificantlyOlder) {
        	      return false;
        }

        // Check whether the new location fix is more or less accurate
        int accuracyDelta = (int) (location.getAccuracy() - currentBestLocation.getAccuracy());
        boolean isLessAccurate = accuracyDelta > 0;
        boolean isMoreAccurate = accuracyDelta < 0;
        boolean isSignificantlyLessAccurate = accuracyDelta > 200;

        boolean isFromSameProvider = isSameProvider(location.getProvider(), currentBestLocation.getProvider());

        // Determine location quality using a combination of timeliness and accuracy
        if (isMoreAccurate) {
        	return true;
        } else if (isNewer && !isLessAccurate) {
        	return true;
        } else if (isNewer && !isSignificantlyLessAccurate && isFromSameProvider) {
        	return true;
        }
        return false;
	}

    	/** Checks if the two providers are the same */
    	private static boolean isSameProvider(String provider1, String provider2) {
		      if (provider1 == null) {
			      return provider2 == null;
		      }
		      return provider1.equals(provider2);
  	}

    	/**
    	 * Writes the binary request body for the cell lookup. DataOutputStream writes shorts, ints
    	 * and longs big-endian and strings as modified UTF-8 with a two-byte length prefix. Apart
    	 * from cellID and LAC every field is a constant, so any reordered, added or resized write
    	 * produces a different request.
    	 */
    	private static void writeRequest(OutputStream outputStream, int cellID, int LAC) throws IOException { 
    		final DataOutputStream dos = new DataOutputStream(outputStream); 
    		dos.writeShort(21); 
    		dos.writeLong(0);
    		dos.writeUTF("fr"); 
    		
    		dos.writeUTF("Sony_Ericsson-K750");
    		dos.writeUTF("1.3.1"); 
    		dos.writeUTF("Web"); 
    		dos.writeByte(27); 

    		dos.writeInt(0); 
    		dos.writeInt(0); 
    		dos.writeInt(3); 
    		dos.writeUTF("");
    		
			Log.d("", "***cellId"+cellID);

    		dos.writeInt(cellID);
    		Log.d("", "***LAC"+LAC);

    		dos.writeInt(LAC);
    		dos.writeInt(0); 
    		dos.writeInt(0); 
    		dos.writeInt(0); 
    		dos.writeInt(0); 
    		// flush pushes the buffered bytes into the connection stream before the caller opens
    		// the input side.
    		dos.flush(); 

    	   

    	}
 
	/**
	 * 캘린더를 기기캘린더에 등록
	 * @param activity
	 * @param ezCal
	 */ 
	public static  long addCalendar(Activity activity, String ezCal, int requestCode){
		
		long eventID=0;
		String[] projection = new String[] 
		{"_id"}; // Projection array. Creating indices for this array instead of doing // dynamic lookups improves performance.
		Uri calendars = Uri.parse( "content://com.android.calendar/calendars"); 
		String calID =""; 
		String sortOrder ="_id"; 
		// From API 17 primary calendars sort first, so the first row is the primary calendar when
		// one exists.
		if (Build.VERSION.SDK_INT>= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			sortOrder = "isPrimary desc ,_id";
		}
		ContentResolver cr = activity.getContentResolver(); 
		Cursor cursor = cr.query(calendars, projection, null, null, sortOrder);
		// Precondition: the provider lists at least one calendar, since the first row is read
		// without a check.
		cursor.moveToFirst();
		calID = cursor.getString(0);     
		cursor.close();

		String eventUriString = "content://com.android.calendar/events"; 
        ContentValues cv = new ContentValues();
        cv.put("calendar_id",calID); 
        Map<String, String> params = ProtocolTools.parseCalendar(ezCal) ;
        
        String title = params.get("T");
        if(title!=null)	cv.put("title", title); 

        String  location = params.get("L");
        if(location!=null)	cv.put("eventLocation", location);
        String memo = params.get("M");
        if(memo!=null)	cv.put("description", memo);
        String rrule = params.get("R");
        // Before API 11 the INTERVAL clause is cut from yearly rules. Example:
        // "FREQ=YEARLY;INTERVAL=1;BYMONTH=3" becomes "FREQ=YEARLY;BYMONTH=3"; when INTERVAL is the
        // last clause with no ';' after it, the cut runs to the end of the rule.
        if(Build.VERSION.SDK_INT< Build.VERSION_CODES.HONEYCOMB && rrule != null && rrule.indexOf("YEARLY")>0)
        {
        	int i = rrule.indexOf("INTERVAL");
        	if(i>0){
        		int e = rrule.indexOf(";", i+8);
        		if(e < 0)	e = rrule.length() - 1;
        		String rem = rrule.substring(i,e+1);
        		rrule = rrule.replace(rem, "");
        	}
        }
        if(rrule!=null)		cv.put("rrule", rrule);

        String allDayFlag = params.get("J");
        // All-day events take a GMT start and derive a whole-day length from the end time.
        if(allDayFlag!=null&& allDayFlag.equals("1")){
			String startStr = params.get("S");
			Calendar tsGMTcal= DateTimeUtil.toCalendarGMTZero(startStr,"yyyyMMddHHmmss");
        	long temp = tsGMTcal.getTimeInMillis();
        	cv.put("dtstart", temp);

			String endStr =	params.get("E");;
			Calendar teGMTcal= DateTimeUtil.toCalendarGMTZero(endStr,"yyyyMMddHHmmss");
			
        	long temp2 = teGMTcal.getTimeInMillis();
        	cv.put("allDay", 1);
    		long tempInteval  = 	temp2 -temp; 
			// Whole days between start and end, plus one when the leftover is within 100 s of a
			// full day (above 86,300,000 ms); example: start at midnight and end at 23:59:59 two
			// days later gives 2 days and 86,399,000 ms, so iDuration is 3.
			int iDuration = (int)(tempInteval/ (24*60*60*1000));
			if(tempInteval % (24*60*60*1000) > 86300000){
				iDuration++;
			}
        	// Recurring events get a DURATION such as "P3D" instead of dtend; one day or less
        	// becomes "P1D".
        	if(rrule!=null && rrule.length() >0){//반복 캘린더
        		if(iDuration >1)
        			cv.put("duration", "P"+iDuration+"D");
        		else
        			cv.put("duration", "P1D");
        	}else{	
        		if(iDuration >1){
        			
        			// Non-recurring all-day events end 1 ms before the midnight after the last
        			// day. The 24L keeps the product in long; in int, 25 days or more (25 ×
        			// 86,400,000 = 2,160,000,000) would overflow.
        			cv.put("dtend", temp+ (iDuration*24L*60*60*1000) -1);
        		}else{
        			cv.put("dtend", temp+  (24*60*60*1000)  -1 );
        		}
        	}
        }else{	
			String startStr = params.get("S");
			if(startStr !=null)	cv.put("dtstart", DateTimeUtil.toCalendarGMTZero(startStr,"yyyyMMddHHmmss").getTimeInMillis());
			
			String endStr = params.get("E");
			if(endStr !=null)	cv.put("dtend",	DateTimeUtil.toCalendarGMTZero(endStr,"yyyyMMddHHmmss").getTimeInMillis() );
        } 
		// Times were converted as GMT, so the event time zone is GMT to match.
		cv.put("eventTimezone", new SimpleTimeZone(0, "GMT").getID());
        
		String lunarFlag = params.get("IL");
		if(null!=lunarFlag&&("1").equals(lunarFlag))				cv.put("lunar", 1); 

        String  alarmFlag = params.get("I");
        if(alarmFlag!=null)	cv.put("hasAlarm", 1);
	
        Uri eventUri = cr.insert(Uri.parse(eventUriString), cv);
        // The new row id is the last path segment of the Uri the insert returns.
        eventID = Long.parseLong(eventUri.getLastPathSegment());
	
        String alarmVal = params.get("I");
        // Each non-blank comma-separated alarm entry that CalendarUtil parses to 0 or more minutes
        // becomes one reminder row; entries parsing to -1 are skipped. cv is cleared and reused
        // for each row.
        if(eventID > -1 && alarmVal != null){
            String[] alrimStr = alarmVal.split(",");
        	if(alrimStr != null && alrimStr.length > 0){
            Uri.Builder builderReminders = getCalendarUri("/reminders").buildUpon();  
            for(int i=0; i< alrimStr.length; i++){
            	if(alrimStr[i] !=null && alrimStr[i].trim().length()>0){
					int alrimTime =CalendarUtil.parseAlrimMinutesFromAlrimStr(alrimStr[i].trim());
	                if(alrimTime > -1){
		              	cv.clear();
		                cv.put("event_id",		eventID);	// 일정일련번호
		                cv.put("minutes",			alrimTime);	// 알림 시간(단위 분)
		                cr.insert(builderReminders.build(), cv);
	                }
            	}
            	}
            }
        }
        return eventID;
    }
	
 
	/**
	 * Last context passed to the upgrade dialogs; their click handlers and _cloudFileClick read it
	 * later.
	 */
	private static Context _context;
	/**
	 * Id and listener of the most recent showCustomDialog call. Handlers read them when clicked,
	 * so a dialog still open from an earlier call reports through the newer id and listener.
	 */
	private static int _customDlgId;
	private static CustmDialogListener _dlgListener;
	/**
	 * Dialog types; the three-argument showCustomDialog also passes the type as the dialog id.
	 */
	public static final int DIALOG_ID_ERRMSG = 9001;
	public static final int DIALOG_ID_OKCANCEL = 9002;	
	public static final int DIALOG_ID_ACPDENY = 9003;	
	public static final int DIALOG_ID_MSG_NOTITLE = 9004;	
	public static final int DIALOG_ID_EDITMENU  = 9100;
	/**
	 * Open upgrade dialogs; while one is non-null, the matching check shows no second dialog, and
	 * its buttons set it back to null.
	 */
	private static AlertDialog _alertUgS = null;
	private static AlertDialog _alertUgF = null;
	public static void showCustomDialog(Context context, int dlgType, String msg){
		showCustomDialog(context, dlgType, dlgType, msg, null);
	}
	/**
	 * Shows one of five dialog types. Codes sent to the listener: 0 for the single OK of the error
	 * and untitled dialogs and for backing out of them, 1 for OK, accept or paste, 2 for cancel or
	 * reject and for backing out of the OK/cancel dialog. The accept/reject dialog sets no cancel
	 * listener, so backing out of it reports nothing.
	 */
	public static void showCustomDialog(Context context, int dlgType, int dlgId, String msg, CustmDialogListener dl){
		 Dialog dialog = null;
		 _customDlgId = dlgId;
		 _dlgListener = dl;
		 switch(dlgType)
		 {
	 		case DIALOG_ID_EDITMENU:
	 	        String[] items = { context.getString(R.string.lb_menu_paste) };
	     		AlertDialog.Builder ab = new AlertDialog.Builder(context);
	    		ab = new AlertDialog.Builder(context);
	    		ab.setItems(items, new DialogInterface.OnClickListener() { 
	    			public void onClick(DialogInterface dialog, int whichButton) { 	
	    				dialog.dismiss();
	    				if(_dlgListener != null)
	    					_dlgListener.onDialogButtonClick(_customDlgId, 1);
						dialog.dismiss();
	    			} 
	    		}); 
	     		dialog = ab.create();
	 		break;
		 	case DIALOG_ID_ERRMSG:
				  
					 CustomDialog.Builder customBuilder = new
					 CustomDialog.Builder(context); 
				      customBuilder .setTitle(context.getString
				      (R.string.lb_noti_title)) 
				      .setMessage(msg)
				      .setPositiveButton(context.getString(R.string.lb_ok), 
				      new
				      DialogInterface.OnClickListener() { 
				        public void
				        onClick(DialogInterface dialog, int which) {
				    	  if(_dlgListener != null)
				    		  _dlgListener.onDialogButtonClick(_customDlgId, 0);
				          dialog.dismiss(); 
				      } });
				      dialog = customBuilder.create();
					  dialog.setOnCancelListener(new DialogInterface.OnCancelListener(){
						  @Override
						  public void onCancel(DialogInterface dialog) {
					    	  if(_dlgListener != null)
					    		  _dlgListener.onDialogButtonClick(_customDlgId, 0);
					          dialog.dismiss(); 
						}
					  });
				      break;
				      
		 	case DIALOG_ID_OKCANCEL:
				  
				 CustomDialog.Builder customBuilder2 = new
				 CustomDialog.Builder(context); 
			      customBuilder2 .setTitle(context.getString
			      (R.string.lb_noti_title)) 
			      .setMessage(msg)
			      .setPositiveButton(context.getString(R.string.lb_ok), 
			      new
			      DialogInterface.OnClickListener() { 
			        public void
			        onClick(DialogInterface dialog, int which) {
			        if(_dlgListener != null)
			    		  _dlgListener.onDialogButtonClick(_customDlgId, 1);
			          dialog.dismiss(); 
			      } }) .setNegativeButton(context.getString(R.string.lb_cancel),
				    new
				    DialogInterface.OnClickListener() { public void
				       onClick(DialogInterface dialog, int which) {
				       if(_dlgListener != null)
		    		 	 _dlgListener.onDialogButtonClick(_customDlgId, 2); 
				    	 dialog.dismiss(); 
				    } });
				    dialog = customBuilder2.create(); 
					  dialog.setOnCancelListener(new DialogInterface.OnCancelListener(){
						  @Override
						  public void onCancel(DialogInterface dialog) {
							  if(_dlgListener != null)
								 _dlgListener.onDialogButtonClick(_customDlgId, 2); 
					    	 dialog.dismiss(); 
						}
					  });
				 
				   break;
				   
		 	case DIALOG_ID_ACPDENY:
				  
				 CustomDialog.Builder customBuilder3 = new
				 CustomDialog.Builder(context); 
			      customBuilder3 .setTitle(context.getString
			      (R.string.lb_noti_title)) 
			      .setMessage(msg)
			      .setPositiveButton(context.getString(R.string.lb_common_accept), 
			      new
			      DialogInterface.OnClickListener() { 
			        public void
			        onClick(DialogInterface dialog, int which) {
			        if(_dlgListener != null)
			    		  _dlgListener.onDialogButtonClick(_customDlgId, 1);
			          dialog.dismiss(); 
			      } }) .setNegativeButton(context.getString(R.string.lb_common_reject),
				    new
				    DialogInterface.OnClickListener() { public void
				       onClick(DialogInterface dialog, int which) {
				       if(_dlgListener != null)
		    		 	 _dlgListener.onDialogButtonClick(_customDlgId, 2); 
				    	 dialog.dismiss(); 
				    } });
				    dialog = customBuilder3.create(); 
				 
				   break;
				   
		 	case DIALOG_ID_MSG_NOTITLE:
				  
				 CustomDialog.Builder customBuilder4 = new
				 CustomDialog.Builder(context); 
			      customBuilder4 .setTitle(null) 
			      .setMessage(msg)
			      .setPositiveButton(context.getString(R.string.lb_ok), 
			      new
			      DialogInterface.OnClickListener() { 
			        public void
			        onClick(DialogInterface dialog, int which) {
			    	  if(_dlgListener != null)
			    		  _dlgListener.onDialogButtonClick(_customDlgId, 0);
			          dialog.dismiss(); 
			      } });
			      dialog = customBuilder4.create();
				  dialog.setOnCancelListener(new DialogInterface.OnCancelListener(){
					  @Override
					  public void onCancel(DialogInterface dialog) {
				    	  if(_dlgListener != null)
				    		  _dlgListener.onDialogButtonClick(_customDlgId, 0);
				          dialog.dismiss(); 
					}
				  });
			      break;
	      }
		 dialog.show();
	}

	  /**
	   * Shows a list of share destinations with icons and reports the chosen NearbigDef share type
	   * to the listener, or onDialogCancel when backed out. Touching outside does not cancel it.
	   */
	  public static void showShareTypeSelector(Context context, final int dlgId, final boolean isMovie, final boolean bShowAttachMenu, final CustmDialogListener dlgListener) { 
		  LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
          View vtitle = layoutInflater.inflate(R.layout.popupsfbrowser_title, null);
          TextView tvTitle = (TextView)vtitle.findViewById(R.id.tv_title);
          TextView tvSub = (TextView)vtitle.findViewById(R.id.tv_sub);
          tvTitle.setText(context.getString(R.string.lb_title_sharetype));
          tvSub.setVisibility(View.INVISIBLE);
        
		  List<String> alMenu;
		  List<String> alMenuInfo;
		  List<String> alMenuIcons;
		  // Labels, descriptions and icon names come from three parallel resource arrays that must
		  // keep the same length and order, because the adapter reads them by one position and the
		  // click switch maps that position to a type.
		  if(isMovie){
			  alMenu = new ArrayList<String>(Arrays.asList(context.getResources().getStringArray(R.array.menu_sharetype4movie)));
			  alMenuInfo = new ArrayList<String>(Arrays.asList(context.getResources().getStringArray(R.array.menu_sharetype4movie_info)));
			  alMenuIcons = new ArrayList<String>(Arrays.asList(context.getResources().getStringArray(R.array.menu_sharetype4movie_icon)));
		  }else{
			  alMenu = new ArrayList<String>(Arrays.asList(context.getResources().getStringArray(R.array.menu_sharetype)));
			  alMenuInfo = new ArrayList<String>(Arrays.asList(context.getResources().getStringArray(R.array.menu_sharetype_info)));
			  alMenuIcons = new ArrayList<String>(Arrays.asList(context.getResources().getStringArray(R.array.menu_sharetype_icon)));
			  if (bShowAttachMenu)
			  {
				  // The attach item goes in front, shifting every other item down by one position.
				  alMenu.add(0, context.getString(R.string.menu_sharetype4attach));
				  alMenuInfo.add(0, context.getString(R.string.menu_sharetype_info4attach));
				  alMenuIcons.add(0, context.getString(R.string.menu_sharetype_icon4attach));
			  }
		  }
		  
		  final _popupShareTypeAdapter adapter = new _popupShareTypeAdapter(context, R.layout.popupsharetype_item , alMenu, alMenuInfo,alMenuIcons);
		  AlertDialog.Builder builder = new AlertDialog.Builder(context);
          
		  builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
		        public void onClick(DialogInterface dialog, int which) {
		        	int shareType;

		        	// Position tables: movie list 1 GDRIVE, 2 YOUTUBE, 3 DROPBOX, 4 OONEDRIVE;
		        	// list with attach 0 ATTACH, 2 GDRIVE, 3 DROPBOX, 4 OONEDRIVE; plain list 1
		        	// GDRIVE, 2 DROPBOX, 3 OONEDRIVE. Every other position, including 1 in the
		        	// attach list, maps to DIRECT.
		        	if(isMovie)
		        	{
			       		switch(which){
			       		case 1: shareType = NearbigDef.SHARETYPE_GDRIVE;
			       			break;
			       		case 2: shareType = NearbigDef.SHARETYPE_YOUTUBE;
			       			break;
			       		case 3: shareType = NearbigDef.SHARETYPE_DROPBOX;
			      			break;
			       		case 4: shareType = NearbigDef.SHARETYPE_OONEDRIVE;
			       			break;
			       		default: shareType = NearbigDef.SHARETYPE_DIRECT;
			       		}
		        	}else if(bShowAttachMenu){
		        		switch(which){
			       		case 0: shareType = NearbigDef.SHARETYPE_ATTACH;
			       			break;
			       		case 2: shareType = NearbigDef.SHARETYPE_GDRIVE;
			       			break;
			       		case 3: shareType = NearbigDef.SHARETYPE_DROPBOX;
			      			break;
			       		case 4: shareType = NearbigDef.SHARETYPE_OONEDRIVE;
			       			break;
			       		default: shareType = NearbigDef.SHARETYPE_DIRECT;
			       		}
		        	}else
		        	{
			       		switch(which){
			       		case 1: shareType = NearbigDef.SHARETYPE_GDRIVE;
			       			break;
			       		case 2: shareType = NearbigDef.SHARETYPE_DROPBOX;
			      			break;
			       		case 3: shareType = NearbigDef.SHARETYPE_OONEDRIVE;
			       			break;
			       		default: shareType = NearbigDef.SHARETYPE_DIRECT;
			       		}
		        	}
		        	if(dlgListener != null)		dlgListener.onDialogButtonClick(dlgId,  shareType);
        			dialog.dismiss();
		        } 
		  });
		  builder.setCustomTitle(vtitle);
		  Dialog dlgPopup = builder.create(); 
		  dlgPopup.setCanceledOnTouchOutside(false);
		  dlgPopup.setOnCancelListener(new DialogInterface.OnCancelListener(){
			@Override
			public void onCancel(DialogInterface dialog) {
				if(dlgListener != null)		dlgListener.onDialogCancel();
			}
			  
		  });
		  dlgPopup.show();
	  }
		
		
	public static void sendSMSTO(Context context,String to, String msg){
		Intent it = new Intent(Intent.ACTION_SENDTO, Uri.parse( "smsto:"+to ) );
		it.putExtra("sms_body", msg);
		context.startActivity(it);

	}
	/**
	 * Copies src to dst in 1 KB chunks, overwriting dst; the nested finally blocks close the
	 * output even when a read or write throws, then the input.
	 */
	public static void copyFile(File src, File dst) throws IOException {
	    InputStream in = new FileInputStream(src);
	    try {
	        OutputStream out = new FileOutputStream(dst);
	        try {
	            byte[] buf = new byte[1024];
	            int len;
	            while ((len = in.read(buf)) > 0) {
	                out.write(buf, 0, len);
	            }
	        } finally {
	            out.close();
	        }
	    } finally {
	        in.close();
	    }
	}
	
	/**
	 * Maps a file extension, compared case-insensitively, to a type icon; a null or unmatched name
	 * gets the unknown-type icon.
	 */
	public static int getFileExtentionIcon(String fileName, int iconType){
		int drawableID =  R.drawable.ftype_un;
		if(iconType==1)
			drawableID = R.drawable.ftype_un;
		
		if(fileName != null){
			String extn = ToolTip.getFileExtention(fileName);
			if	  ((extn.equalsIgnoreCase("jpg"))	
					|| extn.equalsIgnoreCase("jped")	
					|| extn.equalsIgnoreCase("jpeg")	
					|| extn.equalsIgnoreCase("gif")
					|| extn.equalsIgnoreCase("png")
			){
				if(iconType==1)
					drawableID =  R.drawable.ftype_img;
				else{
					drawableID =  R.drawable.ftype_img;
				}
			}else if	  (
						(extn.equalsIgnoreCase("mp3"))	
						|| extn.equalsIgnoreCase("wma")
			){
				if(iconType==1)
					drawableID =  R.drawable.ftype_mp3;
				else{
					drawableID =  R.drawable.ftype_mp3;
				}
			}else if	  (
					(extn.equalsIgnoreCase("avi"))	
					|| extn.equalsIgnoreCase("mp4")
					|| extn.equalsIgnoreCase("wmv")
					|| extn.equalsIgnoreCase("3gp")
					|| extn.equalsIgnoreCase("webm")
			){
				if(iconType==1)
					drawableID =  R.drawable.ftype_avi;
				else{
					drawableID =  R.drawable.ftype_avi;
				}
			}else if	  (
					(extn.equalsIgnoreCase("doc"))	
					|| extn.equalsIgnoreCase("docx")
			){
				if(iconType==1)
					drawableID =  R.drawable.ftype_doc;
				else{
					drawableID =  R.drawable.ftype_doc;
				}
			}else if	  (
					(extn.equalsIgnoreCase("xls"))	
					|| extn.equalsIgnoreCase("xlsx")
			){
				if(iconType==1)
					drawableID =  R.drawable.ftype_xls;
				else{
					drawableID =  R.drawable.ftype_xls;
				}
			}else if	  (
					(extn.equalsIgnoreCase("ppt"))	
					|| extn.equalsIgnoreCase("pptx")
			){
				if(iconType==1)
					drawableID =  R.drawable.ftype_ppt;
				else{
					drawableID =  R.drawable.ftype_ppt;
				}
			}else if	  (
					(extn.equalsIgnoreCase("txt"))	
			){
				if(iconType==1)
					drawableID =  R.drawable.ftype_txt;
				else{
					drawableID =  R.drawable.ftype_txt;
				}
			}else if	  (
					(extn.equalsIgnoreCase("hwp"))
			){
				if(iconType==1)
					drawableID =  R.drawable.ftype_hwp;
				else{
					drawableID =  R.drawable.ftype_hwp;
				}
			}else if	  (
					(extn.equalsIgnoreCase("pdf"))	
			){
				if(iconType==1)
					drawableID =  R.drawable.ftype_pdf;
				else{
					drawableID =  R.drawable.ftype_pdf;
				}
			}else if	  (
					(extn.equalsIgnoreCase("fla"))	
			){
				if(iconType==1)
					drawableID =  R.drawable.ftype_fla;
				else{
					drawableID =  R.drawable.ftype_fla;
				}
			}else if	  (
						(extn.equalsIgnoreCase("zip") || extn.equalsIgnoreCase("alz") || extn.equalsIgnoreCase("rar") 
							|| extn.equalsIgnoreCase("tar") || extn.equalsIgnoreCase("7z") || extn.equalsIgnoreCase("gz")
							|| extn.equalsIgnoreCase("tgz") || extn.equalsIgnoreCase("cab") || extn.equalsIgnoreCase("img"))
			){
				if(iconType==1)
					drawableID =  R.drawable.ftype_zip;
				else{
					drawableID =  R.drawable.ftype_zip;
				}
			}
		}
		return drawableID;
	}
	/**
	 * Coarse type code from the extension: 1 image, 2 video, 3 audio, 6 document, 0 anything else.
	 * Its lists differ slightly from getFileExtentionIcon, for example 3gp gets the video icon but
	 * type 0.
	 */
	public static int getFileType(String fileName){
		int type=0;
		
		String extn = ToolTip.getFileExtention(fileName);
		if	  ((extn.equalsIgnoreCase("jpg"))	
				|| extn.equalsIgnoreCase("jpeg")	
				|| extn.equalsIgnoreCase("gif")
				|| extn.equalsIgnoreCase("png")
		){
			type = 1;
		}else if	  (
					(extn.equalsIgnoreCase("mp3"))	
					|| extn.equalsIgnoreCase("wma")
		){
			type = 3;
		}else if	  (
				(extn.equalsIgnoreCase("avi"))	
				|| extn.equalsIgnoreCase("mp4") 
				|| extn.equalsIgnoreCase("wmv") 
				|| extn.equalsIgnoreCase("webm")
		){
			type = 2;
		}else if	  (
				(extn.equalsIgnoreCase("doc"))	
				|| extn.equalsIgnoreCase("docx")
				|| extn.equalsIgnoreCase("xls")
				|| extn.equalsIgnoreCase("xlsx")
				|| extn.equalsIgnoreCase("ppt")
				|| extn.equalsIgnoreCase("pptx")
				|| extn.equalsIgnoreCase("txt")
				|| extn.equalsIgnoreCase("hwp")
				|| extn.equalsIgnoreCase("pdf")
		){
			type = 6;
		}
		
		
		return type;
	}
	
    /**
     * Human-readable size in powers of 1024 with one decimal and comma grouping; digitGroups is
     * floor(log1024 size). Examples: 1536 gives 1, so "1.5KByte"; 1023 gives 0, so "1,023Byte"; 0
     * or negative gives "0Byte"; 1024^5 or more gives "?".
     */
    public static String getFileSizeDisplayed(long size) {
        String displayString = null;
        final String[] displayStrings = {"Byte", "KByte", "MByte", "GByte", "TByte"};

        if (size <= 0) {
            displayString = "0Byte";
        } else {
            int digitGroups = (int) (Math.log10(size) / Math.log10(1024));

            if (digitGroups <= 4) {
                DecimalFormat df = (DecimalFormat) DecimalFormat.getInstance(Locale.US);
                df.applyPattern("#,##0.#");
                displayString = df.format(size / Math.pow(1024, digitGroups)) + displayStrings[digitGroups];
            } else {
                displayString = "?";
            }
        }

        return displayString;
    }

    /**
     * list에 보여주기 위함.
     * @param size
     * @return
     */
    public static String getFileSizeDisplayedShort(long size) {
        // Short form for list rows: G and T keep two decimals, while B, K and M are rounded to
        // whole numbers. Examples: 1,600,000 bytes is 1.53 M, shown as "2M"; 3.25 × 1024^3 bytes
        // is shown as "3.25G".
        String displayString = null;
        final String[] displayStrings = {"B", "K", "M", "G", "T"};

        if (size <= 0) {
            displayString = "0B";
        } else {
            int digitGroups = (int) (Math.log10(size) / Math.log10(1024));

            if (digitGroups <= 4) {
                DecimalFormat df = (DecimalFormat) DecimalFormat.getInstance(Locale.US);
                if(digitGroups>2){
                    df.applyPattern("#,##0.##");
                    displayString = df.format(size / Math.pow(1024, digitGroups)) + displayStrings[digitGroups];
                }else{
                    df.applyPattern("#,##0");
                    displayString = df.format(size / Math.pow(1024, digitGroups)) + displayStrings[digitGroups];
                }
            } else {
                displayString = "?";
            }
        }

        return displayString;
    }


	/**
	 * Size of a file, or the total of the files in a directory. With isAll the dirs queue walks
	 * subdirectories breadth-first; without it only the directory's direct files count. Missing
	 * paths count 0, and directories whose listFiles is null or empty are skipped.
	 */
	public static long getFileSize(File file, boolean isAll){
		if (file == null || !file.exists()) {
			return 0;
		}
	
		if (!file.isDirectory()) {
			return file.length();
		}
	
		List<File> dirs = new LinkedList<File>();
		dirs.add(file);
	
	
		long result = 0;
		while (!dirs.isEmpty()) {
			File dir = dirs.remove(0);
			if (!dir.exists()) {
				continue;
			}
			
			File[] listFiles = dir.listFiles();
			if (listFiles == null || listFiles.length == 0) {
				continue;
			}
			
			for (File child : listFiles) {

				if (child.isDirectory()) {		//폴더일 때에는 
					if(isAll){
						dirs.add(child);
					}
				}else{
					result += child.length();
				}
			}
		}
		
		
		return result;
	}
	
	/**
	 * Cloud transfer statuses are stored as 20 plus a code: 28 shows done, 36 failed, and anything
	 * else, including the 20 written by _cloudFileClick, shows waiting with transper percent. Text
	 * comes from NeMoimActivity's context.
	 */
	public static void setSHStatus4Cloud(ImageView iv, TextView tv, int shstatus, int transper){
		int drawableID;
		String stext;
		
		switch(shstatus-20){		//클라우드 상태값은 20 부터 시작
		case 8:
			stext = NeMoimActivity.getContext().getString(R.string.lb_common_done);
			drawableID =  R.drawable.shstatus_downloaddone;
		break;
		case 16:
			stext = NeMoimActivity.getContext().getString(R.string.lb_common_failed);
			drawableID =  R.drawable.shstatus_uploadfail;
		break;
		default:
			stext = NeMoimActivity.getContext().getString(R.string.lb_common_waiting) + "("+transper+"%)";
			drawableID =  R.drawable.shstatus_downloading;
		break;
		}
		iv.setImageResource(drawableID);
		tv.setText(stext);
	}
	
	
	/**
	 * Sets the icon and text for a shared-file history status and returns the chosen drawable; an
	 * unknown status shows the fail icon with empty text.
	 */
	public static int setSHStatus(Context context, ImageView iv, TextView tv, int shstatus, int transper){
		int drawableID =  R.drawable.shstatus_fail;
		String stext = "";
		
		switch(shstatus){
		case SHistoryColumns.STATUS_UPASKED:
		case SHistoryColumns.STATUS_UPACCEPT:
		case SHistoryColumns.STATUS_UPLOADING:
			stext = context.getString(R.string.lb_common_waiting) + "("+transper+"%)";
			drawableID =  R.drawable.shstatus_uploading;
		break;
		case SHistoryColumns.STATUS_DNASKED:
			stext = context.getString(R.string.lb_common_requesting);
			drawableID =  R.drawable.shstatus_downloading;
		break;
		case SHistoryColumns.STATUS_DNACCEPT:
		case SHistoryColumns.STATUS_DOWNLOADING:
			stext = context.getString(R.string.lb_common_waiting) + "("+transper+"%)";
			drawableID =  R.drawable.shstatus_downloading;
		break;
		case SHistoryColumns.STATUS_UPDONE:
			stext = context.getString(R.string.lb_common_done);
			drawableID =  R.drawable.shstatus_uploaddone;
		break;
		case SHistoryColumns.STATUS_DNDONE:
			stext = context.getString(R.string.lb_common_done);
			drawableID =  R.drawable.shstatus_downloaddone;
		break;
		case SHistoryColumns.STATUS_UPREJECT:
		case SHistoryColumns.STATUS_DNREJECT:
		case SHistoryColumns.STATUS_UPCANCEL:
		case SHistoryColumns.STATUS_DNCANCEL:
			stext = context.getString(R.string.lb_common_canceled);
			drawableID =  R.drawable.shstatus_uploadfail;
		break;
		}
		iv.setImageResource(drawableID);
		tv.setText(stext);
		return drawableID;
	}	

	/**
	 * Icon-only counterpart of setSHStatus; here both done statuses share one icon and download
	 * reject or cancel gets its own fail icon.
	 */
	public static int getSHStatusIcon(int shstatus){
		int drawableID =  R.drawable.shstatus_fail;
		
		switch(shstatus){
		case SHistoryColumns.STATUS_UPASKED:
		case SHistoryColumns.STATUS_UPACCEPT:
		case SHistoryColumns.STATUS_UPLOADING:
			drawableID =  R.drawable.shstatus_uploading;
		break;
		case SHistoryColumns.STATUS_DNASKED:
		case SHistoryColumns.STATUS_DNACCEPT:
		case SHistoryColumns.STATUS_DOWNLOADING:
			drawableID =  R.drawable.shstatus_downloading;
		break;
		case SHistoryColumns.STATUS_UPDONE:
		case SHistoryColumns.STATUS_DNDONE:
			drawableID =  R.drawable.shstatus_done;
		break;
		case SHistoryColumns.STATUS_UPREJECT:
		case SHistoryColumns.STATUS_UPCANCEL:
			drawableID =  R.drawable.shstatus_uploadfail;
		break;
		case SHistoryColumns.STATUS_DNREJECT:
		case SHistoryColumns.STATUS_DNCANCEL:
			drawableID =  R.drawable.shstatus_downloadfail;
		break;
		}
		return drawableID;
	}	
	/**
	 * Text-only counterpart that returns "" for unknown statuses; NeMoimActivity must be able to
	 * supply a context.
	 */
	public static String getSHStatusStr(int shstatus){
		String stext = "";
		
		switch(shstatus){
		case SHistoryColumns.STATUS_UPASKED:
		case SHistoryColumns.STATUS_UPACCEPT:
		case SHistoryColumns.STATUS_UPLOADING:
			stext = NeMoimActivity.getContext().getString(R.string.lb_common_waiting);
		break;
		case SHistoryColumns.STATUS_DNASKED:
			stext = NeMoimActivity.getContext().getString(R.string.lb_common_requesting);
		break;
		case SHistoryColumns.STATUS_DNACCEPT:
		case SHistoryColumns.STATUS_DOWNLOADING:
			stext = NeMoimActivity.getContext().getString(R.string.lb_common_waiting);
		break;
		case SHistoryColumns.STATUS_UPDONE:
		case SHistoryColumns.STATUS_DNDONE:
			stext = NeMoimActivity.getContext().getString(R.string.lb_common_done);
		break;
		case SHistoryColumns.STATUS_UPREJECT:
		case SHistoryColumns.STATUS_DNREJECT:
		case SHistoryColumns.STATUS_UPCANCEL:
		case SHistoryColumns.STATUS_DNCANCEL:
			stext = NeMoimActivity.getContext().getString(R.string.lb_common_canceled);
		break;
		}
		return stext;
	}	
	
	
	/**
	 * Check valid upload file
	 * @param context
	 * @param fi
	 * @return
	 */
	public static int chekcValidUploadFile(Context context, FileItem fi)
	{
		// Returns 1 when the file date is positive and earlier than the first authentication time
		// stored in configuration, else 0; example: auth time 1000 with fileDate 500 gives 1,
		// fileDate 0 gives 0. A non-zero result makes sharedFileClick show the bad-file dialog.
		int res = 0;
        
		if (NMConfiguration.getInstance(context).getAuthFirstTime() > fi.fileDate && fi.fileDate > 0)
			res = 1;
	
		return res;
	}

	/**
	 * Check Saved space is enough
	 * @param context
	 * @param iter
	 * @return true : enough
	 */
	public static boolean checkDownloadableFileSize(Context context, Iterator iter)
	{
		// Consumes the iterator; returns true only when storage is available and the summed
		// fileSize is strictly below the free space at the storage root.
		long tsize = 0;
        FileItem fitem;
        while(iter.hasNext()){
			fitem = (FileItem)iter.next();
			tsize += fitem.fileSize;
		}
        
        return (StorageUtils.checkAvailableStorage(NMConfiguration.getInstance(context).getStorageRoot()) && tsize < StorageUtils.getAvailableStorage(NMConfiguration.getInstance(context).getStorageRoot())) ? true : false;
	}

	/**
	 * 아직 다운로드 완료되지 않은 파일 목록을 만든다.
	 * @param iter
	 * @param dba
	 * @return fileIds (fileid;alternateProfileCode%...)
	 */
	public static String getDownloadableFiles(Iterator iter, MoimDBAdapter dba)
	{
		// Refreshes each item's shstatus from the database in place and lists those below
		// STATUS_DNDONE as "fileid;alternateProfileCode%"; example: pending items (12, -1) and
		// (15, 3) give "12;-1%15;3%". Returns "" when none qualify.
		String sfileIds = "";
        FileItem fitem;
        while(iter.hasNext()){
			fitem = (FileItem)iter.next();
			fitem.shstatus = dba.checkSHistoryStatus(fitem.fileid);
			if(fitem.shstatus< SHistoryColumns.STATUS_DNDONE){
	        	sfileIds += fitem.fileid+";"+fitem.alternateProfileCode+"%";
			}
        }
        return sfileIds;
	}
	
	/**
	 * 원파일을 선택시 보여지는 창  
	 * @param context
	 * @param fileItem
	 * @param roomInfo
	 * @return
	 */
	public static int sharedFileClick(final Context context, final int flvMode, final FileItem fileItem, final AsyncTaskerUIListener uiListener, final ChatRoomInfo roomInfo, View.OnClickListener cl){
    	// Handles a tap on a shared file and returns 0 in every case. Files on the offering side
    	// (owner 0, an upload entry, or the user's own UOPK) are checked and opened locally, or a
    	// stop/delete dialog is shown; files from others open if already saved, or a
    	// cancel-request or download-request dialog is shown. Answers update the database, send
    	// requests through DoChatNetWorker, and call uiListener.updateUI(-9) to rebuild the
    	// caller's list.
    	final long _myUOPK = NMConfiguration.getInstance(context).getUOPK();
    	// A negative cType with an even status marks an upload entry; example: cType -1 with
    	// shstatus 4 gives true.
    	boolean isUp = (fileItem.cType<0 && (fileItem.shstatus%2)==0);			//isUp for SFChatTalk
    	if( (fileItem.ownerUopk == 0) || (isUp) ||  (fileItem.ownerUopk == _myUOPK)){//공유 파일 처음 선택 시
        	// Files dated before the first authentication are refused with an informational
        	// dialog.
        	if(AndroidTools.chekcValidUploadFile(context, fileItem) != 0){
    			final CustomShareFileDialog.Builder customBuilder = new CustomShareFileDialog.Builder(context);
    			customBuilder.setTitle(R.string.lb_common_sharedfile)
    			   .setMessage(R.string.msg_error_bad_sharedfile)
    			   .setShareFileInfo(fileItem.ownerUopk, fileItem.fileName,cl)
    			   .setPositiveButton(context.getString(R.string.lb_ok),  
    			    new DialogInterface.OnClickListener() { 
    			        public void onClick(DialogInterface dialog, int which) {
    			          dialog.dismiss(); 
    			    }});
    			if(fileItem.alternateProfileCode != -1)
    				customBuilder.setShowFileInfo(fileItem.alternateProfileCode == -1);
    			customBuilder.create().show();
        	}else{
	        	File file = null;
	        	// fileuid 0 means the local path is looked up by file id; otherwise it comes from
	        	// the row for the file's uid.
	        	if(fileItem.fileuid==0){
	        		fileItem.filePath = MoimDBAdapter.getInstance(context).getSFilePathBySID(fileItem.fileid);
		        	if(fileItem.filePath != null)
		        		file = new File(fileItem.filePath); 
	        	}else{
		        	Cursor c = MoimDBAdapter.getInstance(context).getSFile(fileItem.fileuid);
			        if(c.getCount()>0){
			        	fileItem.filePath = c.getString(c.getColumnIndex("path"));
			        	if(fileItem.filePath != null)
			        		file = new File(fileItem.filePath); 
			        }
			        c.close();
	        	}
	        	
	        	if(file != null && file.exists()){
	        		int shstatus = fileItem.shstatus;
	        		// Outside the own-file management lists, a file held for another device (a
	        		// different ownerUdpk) gets a delete/stop dialog instead of opening.
	        		if(flvMode != -1 && flvMode != FileListViewActivity.FLV_MYMGMT && flvMode != FileListViewActivity.FLV_TABMYMGMT && fileItem.ownerUdpk != NMConfiguration.getInstance(context).getUDPK()){ 
		        	    final CustomShareFileDialog.Builder customBuilder2 = new CustomShareFileDialog.Builder(context);
		        	    String msg;
		        	    // A finished upload offers deleting its list entry; an unfinished one
		        	    // offers stopping the upload.
		        	    if(shstatus== SHistoryColumns.STATUS_UPDONE){
		        	    	msg = context.getString(R.string.msg_ceu_at_list_delete);
		        	    }else{
		        	    	msg = context.getString(R.string.msg_ceu_at_upload_stop);
		        	    }
		        	    customBuilder2.setTitle(R.string.lb_common_sharedfile_upload)
		        	    .setMessage(msg)
		        	    .setShareFileInfo(fileItem.ownerUopk, fileItem.fileName,cl)
		        	    .setShowFileInfo(fileItem.alternateProfileCode == -1)
		     		    .setPositiveButton(context.getString(R.string.lb_common_yes),  
		    			   new DialogInterface.OnClickListener() { 
		    			       public void onClick(DialogInterface dialog, int which) {
		    			    	  dialog.dismiss(); 
		    	        		  MoimDBAdapter dba = MoimDBAdapter.getInstance(context);

		    			    	  dba.deleteSHistory(fileItem.ownerUdpk, fileItem.fileid);
		    			    	  if(fileItem.shstatus!=SHistoryColumns.STATUS_UPDONE){
		    			    		  // Deny payload format "0;fileid;fileuid;ownerUdpk%";
		    			    		  // example: "0;12;5;77%".
		    			    		  String rejectInfos = "0;" + fileItem.fileid + ";" + fileItem.fileuid + ";" + fileItem.ownerUdpk + '%';
		    			    		  int nSHJob = dba.getCountSHJob(99, fileItem.ownerUdpk);
				     				  int nAskedSHJob = dba.getCountSHJob(97, fileItem.ownerUdpk);
		    			    		  String noRelatedUser= "";
		    			    		  // When no jobs of kinds 99 or 97 remain for that device, the
		    			    		  // device goes into the third request parameter as "udpk%"
		    			    		  // and its relay requests are deleted.
		    			    		  if(nSHJob==0 && nAskedSHJob==0){
		    			    			  noRelatedUser = fileItem.ownerUdpk + "%";
		    			    			  dba.deleteRelayRequestWork(fileItem.ownerUdpk);
		    			    		  }
		    			    		  // executeOnExecutor exists from API 11; it runs the request
		    			    		  // on the thread pool instead of the serial executor that
		    			    		  // execute() uses on those versions.
		    			    		  if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
		    			    			  new DoChatNetWorker(context, uiListener, true, roomInfo,!DoChatNetWorker.canWork()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,new String[]{Integer.toString(ChatRequest.IMODE_SFILE_REQUEST_DENY),rejectInfos,noRelatedUser});
		    			    		  }else{
		    			    			  new DoChatNetWorker(context, uiListener, true, roomInfo,!DoChatNetWorker.canWork()).execute(new String[]{Integer.toString(ChatRequest.IMODE_SFILE_REQUEST_DENY),rejectInfos,noRelatedUser});
		    			    		  }
		      		     			  /***** 해당 file 관련하여 전송중인 것을 중단시킨다  *********/
									  PunchClient _punchC = PunchClient.getInstance(null);
									  // Stops any running transfer of this file for that device
									  // when a client instance exists.
									  if(_punchC != null)
										  	_punchC.halt(fileItem.ownerUdpk, fileItem.fileid);
		    			    	  }else{
			    			    	  if(uiListener != null)		uiListener.updateUI(-9);						//파일 삭제 시 목록을 다시 만든다. 
		    			    	  }
		    			    }});
		     		    customBuilder2.setNegativeButton(context.getString(R.string.lb_common_no),  
		     				    new DialogInterface.OnClickListener() { 
		     				        public void onClick(DialogInterface dialog, int which) {
		     				             dialog.cancel(); 
		     				    }});
		     		    customBuilder2.create().show();
	        		}else{
	        			openLinkApp(context, file);
	        		}
	        	}else{
	        		// The local file is gone: its group-file row is removed, the server is told
	        		// with the uid as "uid%", and an error dialog explains it.
	        		MoimDBAdapter.getInstance(context).delSGroupFile(fileItem.fileuid);
	        		String fileUids = Long.toString(fileItem.fileuid)+'%';
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
						new DoChatNetWorker(context, uiListener, true, roomInfo,!DoChatNetWorker.canWork()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,new String[]{Integer.toString(ChatRequest.IMODE_SFILE_DELNOEXISTS),fileUids});
					}else{
						new DoChatNetWorker(context, uiListener, true, roomInfo,!DoChatNetWorker.canWork()).execute(new String[]{Integer.toString(ChatRequest.IMODE_SFILE_DELNOEXISTS),fileUids});
					}
	        		showCustomDialog(context, DIALOG_ID_ERRMSG, context.getString(R.string.msg_ceu_at_file_notexist));
	        	}
        	}
    	}else{
    		int shstatus = fileItem.shstatus;
    		// Finished download: use the validated saved file, else the same-named file in the
    		// shared-file directory when its size matches exactly; when neither qualifies, the
    		// request dialogs below are shown.
    		if(shstatus == SHistoryColumns.STATUS_DNDONE){		//다운로드 완료된 파일
    			File file = BoardTools.checkValidSavedFile(fileItem, _myUOPK, MoimDBAdapter.getInstance(context));
    			if(file == null){
    				file = new File(NMConfiguration.getInstance(context).getNearFileSFDirPath(), fileItem.fileName);
    				if(file == null || !file.exists() || !file.isFile() || fileItem.fileSize != file.length())
    					file = null;
    			}
    			if(file != null && file.exists()){
    				final File verifiedFile = file;
    				// In the download list an open/delete dialog is shown; everywhere else the
    				// file opens directly.
    				if(flvMode == FileListViewActivity.FLV_MYDOWNLOAD){
    					final CustomShareFileDialog.Builder customBuilder = new CustomShareFileDialog.Builder(context);
    					customBuilder.setTitle(R.string.lb_common_sharedfile)
    					.setShareFileInfo(fileItem.ownerUopk, fileItem.fileName, cl)
    					.setPositiveButton(R.string.lb_common_open,
    						new DialogInterface.OnClickListener() {
    							public void onClick(DialogInterface dialog, int which) {
    								dialog.dismiss();
    								File openFile = verifiedFile;
    								openLinkApp(context, openFile);
    						}})
    					.setNegativeButton(R.string.lb_dellist,
    						new DialogInterface.OnClickListener() {
    							public void onClick(DialogInterface dialog, int which) {
    								dialog.cancel();
    								MoimDBAdapter.getInstance(context).deleteSHistory(fileItem.ownerUdpk, fileItem.fileid);
    								// Delete payload is "fileid%".
    								String delInfo = fileItem.fileid + "%";
    								if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
    									new DoChatNetWorker(context, uiListener, true, roomInfo,!DoChatNetWorker.canWork()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,new String[]{Integer.toString(ChatRequest.IMODE_SFILE_DELDOWNINFO),delInfo});
    								}else{
    									new DoChatNetWorker(context, uiListener, true, roomInfo,!DoChatNetWorker.canWork()).execute(new String[]{Integer.toString(ChatRequest.IMODE_SFILE_DELDOWNINFO),delInfo});
    								}
    								if(uiListener != null)		uiListener.updateUI(-9);						//파일 삭제 시 목록을 다시 만든다.
    						}});
    					if(fileItem.alternateProfileCode != -1){
    						customBuilder.setShowFileInfo(fileItem.alternateProfileCode == -1);
    						customBuilder.setMessage(fileItem.fileName);
    					}
    					final Dialog dlgOpen = customBuilder.create();
    					if(dlgOpen != null){
    						dlgOpen.show();
    					}
    					return 0;
    				}
    				openLinkApp(context, file);
    				return 0;
    			}
    		}else if(shstatus == -9){
    			File savedFile = null;
    			int fileIcon = getFileExtentionIcon(fileItem.fileName,0);
        		if(fileItem.dstatus == 'N' || fileItem.dstatus == 'E'){
        			savedFile = BoardTools.checkValidSavedFile(fileItem, _myUOPK, MoimDBAdapter.getInstance(context));
        		}
            	if(fileIcon == R.drawable.ftype_img && savedFile == null){
            		savedFile = new File(NMConfiguration.getInstance(context).getNearFileSFDirPath() ,fileItem.fileName);
            	}
            	if(savedFile != null && savedFile.exists() && savedFile.isFile() && savedFile.length() == fileItem.fileSize){
            		openLinkApp(context, savedFile);
            		return 0;
            	}
    		}

        	final CustomShareFileDialog.Builder customBuilder2 = new CustomShareFileDialog.Builder(context);
            // Statuses -1 to 5 are requests in progress, so the dialog offers cancelling; other
            // statuses offer a new download request when storage allows.
            if((fileItem.shstatus) >= -1  && (fileItem.shstatus) < 6){		//수신 요청 중인 파일
    				customBuilder2.setTitle(R.string.lb_recvcancel)
    				.setShareFileInfo(fileItem.ownerUopk, fileItem.fileName,cl)
    				.setShowFileInfo(false)
    					   .setMessage(context.getString(R.string.msg_file_reqcancel))
    			    	   .setPositiveButton(R.string.lb_common_yes,  
    			    		new DialogInterface.OnClickListener() { 
		        		        public void onClick(DialogInterface dialog, int which) {
		        		          dialog.dismiss(); 
			        	    		PunchClient _punchC = PunchClient.getInstance(null);
			        	    		if(_punchC != null)
			        	    			_punchC.halt(fileItem.ownerUdpk, fileItem.fileid);
			        	    		MoimDBAdapter dba = MoimDBAdapter.getInstance(context);
		        		        	dba.deleteSHistory(fileItem.ownerUdpk, fileItem.fileid);
				        	    		
		     				     	int nSHJob = dba.getCountSHJob(99, fileItem.ownerUdpk);
		     				     	int nAskedSHJob = dba.getCountSHJob(97, fileItem.ownerUdpk);
		        	    		String noRelatedUser="";
			        	    		if(nSHJob==0 && nAskedSHJob==0)
			        	    			noRelatedUser = fileItem.ownerUdpk+"%";
		        		        	String fileId = Long.toString(fileItem.fileid);
			        	    		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			        	    			new DoChatNetWorker(context, uiListener, true, roomInfo,!DoChatNetWorker.canWork()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,new String[]{Integer.toString(ChatRequest.IMODE_SFILE_REQUEST_CANCEL),fileId, noRelatedUser});
							    			   }else{
								    			new DoChatNetWorker(context, uiListener, true, roomInfo,!DoChatNetWorker.canWork()).execute(new String[]{Integer.toString(ChatRequest.IMODE_SFILE_REQUEST_CANCEL),fileId, noRelatedUser});
							    			   }
					    			    }});
    			    customBuilder2.setNegativeButton(R.string.lb_common_no,  
    				    new DialogInterface.OnClickListener() { 
    				        public void onClick(DialogInterface dialog, int which) {
    				             dialog.dismiss(); 
    				    }});
    			   }else{
				       // Free space must exceed the file size; otherwise only an
				       // insufficient-space notice is shown.
				       if(StorageUtils.checkAvailableStorage(NMConfiguration.getInstance(context).getStorageRoot()) && fileItem.fileSize < StorageUtils.getAvailableStorage(NMConfiguration.getInstance(context).getStorageRoot())){
		        		    customBuilder2.setTitle(R.string.lb_common_sharedfile_download)
			        		   	.setShareFileInfo(fileItem.ownerUopk, fileItem.fileName,cl)
		        		   		.setMessage(R.string.msg_ceu_at_download_request)
			        		   	.setTransferWifiOnlyCheckBox(NMConfiguration.getInstance(context).getSFileWifiOnly() == 1)
			        		   	.setShowFileInfo(false)
		    			    	.setPositiveButton(context.getString(R.string.lb_common_yes),  
		    			    		new DialogInterface.OnClickListener() { 
		        		        public void onClick(DialogInterface dialog, int which) {
		        		          dialog.dismiss(); 
		
		        				// The wifi-only checkbox is a global setting; when it changes, the
		        				// service's download checks are reset and, if jobs of kind 99
		        				// exist, the service is asked to show the re-login message.
		        				if(dialog instanceof CustomShareFileDialog)		//공유파일의 환경설정이므로 wifionly 적용
		        				{
		        					
		        					NMConfiguration conf = NMConfiguration.getInstance(((CustomShareFileDialog)dialog).getContext());
		        					int preWifiOnly = conf.getSFileWifiOnly();
		        					boolean isWifiOnly = ((CustomShareFileDialog)dialog).isWifiOnlyChecked();

		        					conf.setSFileWifiOnly(isWifiOnly?1:0);
		        					conf.save();
		        					
		        					int newWifiOnly = conf.getSFileWifiOnly();
		        					if(preWifiOnly != newWifiOnly){
		        						if(MoimService.getInstance() != null)		MoimService.getInstance().resetDownloadCheck4WifiOption();
		    		     				  int nSHJob = MoimDBAdapter.getInstance(((CustomShareFileDialog)dialog).getContext()).getCountSHJob(99);
		    		     				  if(nSHJob>0 && MoimService.getInstance() != null){
		    		     					  //화면에 재 로그인 알람메세지를 보여준다.
											MoimService.getInstance()._ncbinder.handleCommand(((CustomShareFileDialog)dialog).getContext().getString(R.string.BCMSG_P2PLOGIN));
		    		     				  }
		        					}
		        				}
		        		        
		 	        		          	String fileId = Long.toString(fileItem.fileid);
					    			    	// This request uses execute(), which from API 11
					    			    	// queues on AsyncTask's serial executor behind other
					    			    	// tasks started that way. Parameters: mode, file id,
					    			    	// alternate profile code.
					    			    	new DoChatNetWorker(context, uiListener, true, roomInfo,!DoChatNetWorker.canWork()).execute(new String[]{Integer.toString(ChatRequest.IMODE_SFILE_REQUEST),fileId, String.valueOf(fileItem.alternateProfileCode)});
		    			    }});
		    			    // A status above -9 in the download list offers removing the entry
		    			    // instead of a plain No.
		    			    if(fileItem.shstatus > -9  && flvMode == FileListViewActivity.FLV_MYDOWNLOAD)
			    			    customBuilder2.setNegativeButton(R.string.lb_dellist,  
				    				    new DialogInterface.OnClickListener() { 
				    				        public void onClick(DialogInterface dialog, int which) {
				    				    	  	 dialog.dismiss();  
				    				    	  	 MoimDBAdapter.getInstance(context).deleteSHistory(fileItem.ownerUdpk, fileItem.fileid);
				    				    	  	if(uiListener != null)		uiListener.updateUI(-9);						//파일 삭제 시 목록을 다시 만든다. 
				    				}});
		    			    else
		    			    	customBuilder2.setNegativeButton(context.getString(R.string.lb_common_no),  
		    				    new DialogInterface.OnClickListener() { 
		    				        public void onClick(DialogInterface dialog, int which) {
		    				             dialog.cancel(); 
		    				    }});
				       }else{
				    	   	customBuilder2.setTitle(R.string.lb_common_sharedfile_download)
				    	   		.setShareFileInfo(fileItem.ownerUopk, fileItem.fileName,cl)
			        		   .setShowFileInfo(false)
				    	   		.setMessage(R.string.msg_common_savespace_noenough)
				    	   		.setPositiveButton(context.getString(R.string.lb_ok),  
				    	   			    new DialogInterface.OnClickListener() { 
				    	   			        public void onClick(DialogInterface dialog, int which) {
				    	   			         dialog.dismiss(); 
				    	   			    }});
				       }
    			   }
	    		final Dialog dlg=customBuilder2.create();
	        	if(dlg != null){
	        		dlg.show();
	        	}
    	}
		return 0;
	}
	/**
	 * 클라우드 파일 선택 시 다운로드 창을 보여준다.
	 * @param context
	 * @param fitem
	 */
	public static void cloudFileClick(final Context context, final FileItem fitem, final FileDownloadRequestListener fdrl, final boolean bAutoSaveWhenSameFileNameExsits){
    	// Shows the cloud download dialog with a wifi-only option and, for the two cloud types
    	// that support it, a copy option; OK either starts the copy activity or downloads through
    	// _cloudFileClick. Unless bAutoSaveWhenSameFileNameExsits is set, a saved copy of matching
    	// size opens instead of any dialog.
    	final long _myUOPK = NMConfiguration.getInstance(context).getUOPK();
    	final View cv = LayoutInflater.from(context).inflate(R.layout.cloudfile_down_popup, null);
    	
    	//같은 이름의 파일이 존재 하면 오픈 시킨다.
    	if(!bAutoSaveWhenSameFileNameExsits){
        	File savedFile = BoardTools.checkValidSavedFile(fitem, _myUOPK, MoimDBAdapter.getInstance(context));
            if(savedFile == null){
        		savedFile = new File(NMConfiguration.getInstance(context).getNearFileSFDirPath() ,fitem.fileName);
            	// The fallback file counts only when it is a regular file of exactly
            	// fitem.fileSize bytes.
            	if(savedFile == null || !savedFile.exists() || !savedFile.isFile() || fitem.fileSize != savedFile.length()){
            		savedFile = null;
            	}
            }
            // A copy found by BoardTools with a different size falls through to this dialog, which
            // keeps the open-existing row visible; the later dialog hides that row.
            if(savedFile != null && savedFile.exists()){
            	if(fitem.fileSize == savedFile.length()){
	        		openLinkApp(context, savedFile);
	        		return;
            	}
    			LinearLayout ll_cloudCopy = (LinearLayout)cv.findViewById(R.id.ll_cloudCopy);
    			TextView tv_cloudCopy = (TextView)cv.findViewById(R.id.tv_cloudCopy);
    			// The copy row appears only for the DROPBOX and GOOGLDRIVE types.
    			if(fitem.cType == FileItem.FICLOUDE_DROPBOX ||fitem.cType == FileItem.FICLOUDE_GOOGLDRIVE ){		//1-dropbox, 0-googledrive
    				int cloudTypeStrId = R.string.lb_sm_cloud_dropbox;
            		if(fitem.cType==FileItem.FICLOUDE_GOOGLDRIVE)	cloudTypeStrId = R.string.lb_sm_cloud_gdrive;
            		else if(fitem.cType==FileItem.FICLOUDE_ONEDRIVE)	cloudTypeStrId = R.string.lb_sm_cloud_onedrive;
    				String copyMsg = context.getString(R.string.lb_cloud_copy,context.getString(cloudTypeStrId));
    				tv_cloudCopy.setText(copyMsg);
    				ll_cloudCopy.setVisibility(View.VISIBLE);
    				if(fitem.cType == FileItem.FICLOUDE_DROPBOX){		//direct link file 일 경우 copy2dropbox 를 할수 없다.
    					// cFileKey holds hex-encoded text; the row is hidden again when the
    					// decoded text contains the checked host name.
    					if((new String(ByteUtils.toBytesFromHexString(fitem.cFileKey))).indexOf("www.dropbox.com") > -1)
    						ll_cloudCopy.setVisibility(View.GONE);
    				}
    			}
    			

				CheckBox cbOnlyWifi = (CheckBox)cv.findViewById(R.id.cb_wifionly);
				cbOnlyWifi.setChecked(NMConfiguration.getInstance(context).getSFileWifiOnly() == 1);

			
    	        CustomDialog.Builder customBuilder = new CustomDialog.Builder(context);
    	    	customBuilder.setContentView(cv)
    	    		 .setMessageVisibility(View.GONE);
    	    	customBuilder.setPositiveButton(R.string.lb_ok,  
    	    	    new DialogInterface.OnClickListener() { 
    	    	        public void onClick(DialogInterface dialog, int which) {
	        	        	dialog.dismiss();

	        	        	// The old setting is read before the checkbox value is saved, so a
	        	        	// change can be detected.
	        	        	int preWifiOnly = NMConfiguration.getInstance(context).getSFileWifiOnly();
    	        					
	        	  			CheckBox cbOnlyWifi = (CheckBox)cv.findViewById(R.id.cb_wifionly);
    	        	        NMConfiguration conf = NMConfiguration.getInstance(context);
    	        	        boolean isWifiOnly = cbOnlyWifi.isChecked();
    	        	        conf.setSFileWifiOnly(isWifiOnly?1:0);
    	        	        conf.save();
    	        					
    	        	        int newWifiOnly = conf.getSFileWifiOnly();
    	        	        if(preWifiOnly != newWifiOnly){
     	        	        	 //API 11 이상만 비동기 사용가능.
	     	        	        	 if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
	     	        					// A mode-0 request with an empty argument is sent when the
	     	        					// wifi option changed.
	     	        					new DoChatNetWorker(context, null, false, null,!DoChatNetWorker.canWork()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,new String[]{Integer.toString(0),""});
	     	        				}else{		
	     	        				new DoChatNetWorker(context, null, false, null,!DoChatNetWorker.canWork()).execute(new String[]{Integer.toString(0),""});
	     	        				}
     	        	        	if(MoimService.getInstance() != null)		MoimService.getInstance().resetDownloadCheck4WifiOption();
    		     				  int nSHJob = MoimDBAdapter.getInstance(context).getCountSHJob(99);
    		     				  if(nSHJob>0){
    		     					  //화면에 재 로그인 알람메세지를 보여준다.
									MoimService.getInstance()._ncbinder.handleCommand(context.getString(R.string.BCMSG_P2PLOGIN));
    		     				  }
    	        	        }

     	        			CheckBox cb_cloudCopy = (CheckBox)cv.findViewById(R.id.cb_cloudCopy);
     	        			// A checked copy box starts the cloud copy activity instead of
     	        			// downloading.
     	        			if(cb_cloudCopy.isChecked()){
	     	        			addCloudCopyTask(context, fitem);
     	        			}else{    	 						
	     	        			_cloudFileClick(context, fitem, fdrl, isWifiOnly);
     	        			}
	        	    }}); 
    	    	
    	    	customBuilder.setNegativeButton(R.string.lb_cancel,  
     	    	    new DialogInterface.OnClickListener() { 
     	    	        public void onClick(DialogInterface dialog, int which) {
     	    	        	dialog.dismiss(); 
     	    	    }});
    	    	customBuilder.create().show();

        		return;
        	}
    	}
		TextView tvFileOpen = (TextView)cv.findViewById(R.id.tvFileOpen);		//이미 다운로드된 파일 열기 
		tvFileOpen.setVisibility(View.INVISIBLE);		//이미 다운로드된 파일 열기 
		
		LinearLayout ll_cloudCopy = (LinearLayout)cv.findViewById(R.id.ll_cloudCopy);
		TextView tv_cloudCopy = (TextView)cv.findViewById(R.id.tv_cloudCopy);
					// cType : 0-googledrive, 1-dropbox, 2-onedrive
		if(fitem.cType == FileItem.FICLOUDE_DROPBOX ||fitem.cType == FileItem.FICLOUDE_GOOGLDRIVE ){
			int cloudTypeStrId = R.string.lb_sm_cloud_dropbox;
    		if(fitem.cType==FileItem.FICLOUDE_GOOGLDRIVE)	cloudTypeStrId = R.string.lb_sm_cloud_gdrive;
    		else if(fitem.cType==FileItem.FICLOUDE_ONEDRIVE)	cloudTypeStrId = R.string.lb_sm_cloud_onedrive;
			String copyMsg = context.getString(R.string.lb_cloud_copy,context.getString(cloudTypeStrId));
			tv_cloudCopy.setText(copyMsg);
			ll_cloudCopy.setVisibility(View.VISIBLE);
			if(fitem.cType == FileItem.FICLOUDE_DROPBOX){		//direct link file 일 경우 copy2dropbox 를 할수 없다.
				if((new String(ByteUtils.toBytesFromHexString(fitem.cFileKey))).indexOf("www.dropbox.com") > -1)
					ll_cloudCopy.setVisibility(View.GONE);
			}
		}
        
		CheckBox cbOnlyWifi = (CheckBox)cv.findViewById(R.id.cb_wifionly);
		cbOnlyWifi.setChecked(NMConfiguration.getInstance(context).getSFileWifiOnly() == 1);
		
        CustomDialog.Builder customBuilder = new CustomDialog.Builder(context);
    	customBuilder.setContentView(cv)
    		 .setMessageVisibility(View.GONE);
    	customBuilder.setPositiveButton(R.string.lb_ok,  
    	    new DialogInterface.OnClickListener() { 
    	        public void onClick(DialogInterface dialog, int which) {
    	        	dialog.dismiss();
    	        	// Same OK handling as the dialog above: save the wifi option, react to a
    	        	// change, then copy or download.
    	        	int preWifiOnly = NMConfiguration.getInstance(context).getSFileWifiOnly();
    	  			CheckBox cbOnlyWifi = (CheckBox)cv.findViewById(R.id.cb_wifionly);
    	        	NMConfiguration conf = NMConfiguration.getInstance(context);
    	        	boolean isWifiOnly = cbOnlyWifi.isChecked();
    	        	conf.setSFileWifiOnly(isWifiOnly?1:0);
    	        	conf.save();
    	        	
    	        	int newWifiOnly = conf.getSFileWifiOnly();
    	        	if(preWifiOnly != newWifiOnly){
     	        	        	 //API 11 이상만 비동기 사용가능.
		     	        	        	 if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
		 	        					new DoChatNetWorker(context, null, false, null,!DoChatNetWorker.canWork()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,new String[]{Integer.toString(0),""});
		 	        				}else{		
		 	        				new DoChatNetWorker(context, null, false, null,!DoChatNetWorker.canWork()).execute(new String[]{Integer.toString(0),""});
		 	        				}
    	        		if(MoimService.getInstance() != null)		MoimService.getInstance().resetDownloadCheck4WifiOption();
					  int nSHJob = MoimDBAdapter.getInstance(context).getCountSHJob(99);
					  if(nSHJob>0){
						 //화면에 재 로그인 알람메세지를 보여준다.
						MoimService.getInstance()._ncbinder.handleCommand(context.getString(R.string.BCMSG_P2PLOGIN));
					}
    	        }

    			CheckBox cb_cloudCopy = (CheckBox)cv.findViewById(R.id.cb_cloudCopy);
    			if(cb_cloudCopy.isChecked()){
	     	        	
	     	      		addCloudCopyTask(context, fitem);

    			}else{
    				
    				_cloudFileClick(context, fitem, fdrl, isWifiOnly);
    			}
		    }}); 
    	
    	customBuilder.setNegativeButton(R.string.lb_cancel,  
	    	    new DialogInterface.OnClickListener() { 
	    	        public void onClick(DialogInterface dialog, int which) {
	    	        	dialog.dismiss(); 
	    	    }});
    	customBuilder.create().show();
	}
    
	/**
	 * 다운로드 매니저로 클라우드 파일을 받거나 브라우저로 연다.
	 * @param context
	 * @param fitem
	 */
	private static void _cloudFileClick(final Context context, final FileItem fitem, final FileDownloadRequestListener fdrl, boolean wifiOnly){

		// Queues the file with DownloadManager when it is available and the item is a cType above
		// 0 or a Google Drive direct link; anything else opens downUrl in a browser. A queued
		// download is recorded in the share history with updown cType + 10, status 20 and the
		// DownloadManager id in sgseq, then registered with MoimService and reported to the
		// listener.
		if(AndroidTools.isDownloadManagerAvailable(context) && (fitem.cType > 0 || GoogleDriveTools.isDirectDownloadLink(fitem.cType, fitem.downUrl))){ 
			long downloadId = AndroidTools.addDownloadTask(context, fitem.cType, fitem.downUrl, fitem.fileName, wifiOnly);
			if(downloadId > 0) {
				ContentValues initialValues = new ContentValues();
				initialValues.put("updown", (fitem.cType + 10));
				initialValues.put("targetUopk", fitem.ownerUopk);
				initialValues.put("targetUdpk", fitem.ownerUdpk);
				initialValues.put("targetPhone", fitem.ownerPhone);
				initialValues.put("sgseq", downloadId);
				initialValues.put("fileId", 0);
				initialValues.put("fileUId", 0);
				initialValues.put("fileName", fitem.fileName);
				
				initialValues.put("fileSize", fitem.fileSize);
				initialValues.put("offset", 0);
				initialValues.put("status", 20);
	 	        initialValues.put("downUrl", fitem.downUrl);
	 	        initialValues.put("regTime", System.currentTimeMillis());
	 	        initialValues.put("alternateProfileCode",fitem.alternateProfileCode);
	 	        MoimDBAdapter.getInstance(_context).insertSHistory(initialValues);
	 	        if(MoimService.getInstance() != null)		MoimService.getInstance().addDownloadCheck(downloadId);
	 	        
	 	       if(fdrl != null)
	 	    	   fdrl.requestedFile(fitem);
			}else{

				// addDownloadTask returns -1 when the name resolves outside the directory, the
				// request throws, or no DownloadManager service exists.
				AndroidTools.showCustomDialog(context, AndroidTools.DIALOG_ID_ERRMSG ,context.getString(R.string.msg_error_unprepared));
			}
		}else{
			Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(fitem.downUrl));
			context.startActivity(browserIntent);
		}
	}
	/**
	 * Attempt to enqueue new download.
	 * 	
	 * DownloadManager is only available API level 9 (Gingerbread) and
	 * later.
	 * @param downUrlPV -경로
	 */
	public static long addDownloadTask(Context context, int cloudType, String downUrlPV, String fileName, boolean wifiOnly) {

			// Builds and enqueues a DownloadManager request that saves into the shared-file
			// directory under fileName and returns its id, or -1. Dropbox links are first turned
			// into direct links; wifiOnly limits the allowed networks to Wi-Fi.
			String mimeType = ToolTip.getMimeType(fileName);
			String downUrl = downUrlPV;
			if(cloudType == FileItem.FICLOUDE_DROPBOX)		//dropbox
				downUrl = DropBoxTools.getDirectLinkUrl(downUrlPV);
			try{
				DownloadManager.Request request = new DownloadManager.Request(Uri.parse(downUrl));
				request.setTitle(context.getString(R.string.lb_wm_download_title, fileName));
				request.setMimeType(mimeType);
				if(wifiOnly)	request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI );
				else			request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_MOBILE | DownloadManager.Request.NETWORK_WIFI);
				// Media scanning and the completion notification need API 11.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					//  API 11 이상 버전
					request.allowScanningByMediaScanner();
					request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
				}
				//downFileWorkPath - near file Dir
				File savedFile = new File(NMConfiguration.getInstance(context).getNearFileSFDirPath() ,fileName);
				// new File(dir, ".") canonicalizes to the directory itself.
				File savedDir = new File(NMConfiguration.getInstance(context).getNearFileSFDirPath() ,".");
				// Refuses names that resolve outside the directory; example: "../x.apk"
				// canonicalizes into the parent, so -1 is returned.
				if(!isFileInsideDir(savedDir, savedFile))
					return -1;
				request.setDestinationUri(Uri.fromFile(savedFile ));
				
				DownloadManager _downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
				if(_downloadManager != null)
					return _downloadManager.enqueue(request);
			}catch(Exception e){e.printStackTrace();}  	
			return -1;
	}

	/**
	 * Compares canonical paths, which resolve ".." and symbolic links. The trailing separator
	 * keeps a sibling from matching: "/a/sf/" is not a prefix of "/a/sf2/x".
	 */
	private static boolean isFileInsideDir(File dir, File file) throws IOException {
		String base = dir.getCanonicalPath();
		if(!base.endsWith(File.separator))
			base = base + File.separator;
		return file.getCanonicalPath().startsWith(base);
	}

	/**
	 * Attempt to add cloud copy task.
	 * @param fitem -복사할 파일정보
	 */
	public static long addCloudCopyTask(Context context, FileItem fitem) {
		// Starts the copy activity for the item's cloud type with a one-item list, and CLEAR_TOP
		// brings an existing instance of it forward. Other types start nothing. Returns -1 in
		// every case.
		try{
			if(fitem.cType == FileItem.FICLOUDE_DROPBOX){		//dropbox
				ArrayList<FileItem> arrayFileItem = new ArrayList<FileItem>();
				arrayFileItem.add(fitem);
				Intent it = new Intent(context, DropBoxLinkActivity4Direct.class);
	        	it.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				it.putExtra("_cloudActionTo", DropBoxLinkActivity4Direct.DROPBOX_COPY_DIRECT);
				it.putParcelableArrayListExtra("_fileItems", arrayFileItem);
				context.startActivity(it);						
			}else if(fitem.cType == FileItem.FICLOUDE_GOOGLDRIVE){		//googledrive
				ArrayList<FileItem> arrayFileItem = new ArrayList<FileItem>();
				arrayFileItem.add(fitem);
				Intent it = new Intent(context, GoogleDriveLinkActivity4Direct.class);
	        	it.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				it.putExtra("_cloudActionTo", GoogleDriveLinkActivity4Direct.GOOGLEDRIVE_COPY_DIRECT);
				it.putParcelableArrayListExtra("_fileItems", arrayFileItem);
				context.startActivity(it);						
			}else if(fitem.cType == FileItem.FICLOUDE_ONEDRIVE){		//onedrive
				ArrayList<FileItem> arrayFileItem = new ArrayList<FileItem>();
				arrayFileItem.add(fitem);
				Intent it = new Intent(context, OneDriveLinkActivity4Direct.class);
	        	it.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				it.putExtra("_cloudActionTo", OneDriveLinkActivity4Direct.ONEDRIVE_COPY_DIRECT);
				it.putParcelableArrayListExtra("_fileItems", arrayFileItem);
				context.startActivity(it);						
			}
		}catch(Exception e){e.printStackTrace();}  	
		return -1;
	}
	/**
	 * Appends _1, _2 and so on until the name is unused; example: with "Trip" and "Trip_1" taken
	 * it returns "Trip_2".
	 */
	public static String getAutoSharedGroupName(Context context,String gname){
		String _gname = gname;
    	int postFix = 0;
    	while(MoimDBAdapter.getInstance(context).isExistSGroup(_gname)){
    		_gname = gname +"_"+ ++postFix;
    	}
		return _gname;
	}
    public static void openLinkApp(Context context, File file){
    	openLinkApp( context,  file, null);
    }
	/**
	 * @param context
	 * @param file
	 * @param desiredExtension : 파일명 대신 mime type 을 결정할 확장자
	 */
    public static void openLinkApp(Context context, File file, String desiredExtension){
    	// Opens a file: an existing image shown from an Activity goes to ImageViewDialog;
    	// everything else goes to a chooser of apps handling the MIME type. desiredExtension, when
    	// given, decides the MIME type instead of the file name, e.g. "jpg" for a file saved
    	// without an extension.
    	Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
    	String mimeType = null;
    	if(desiredExtension != null){
	    	MimeTypeMap mime = MimeTypeMap.getSingleton();
	    	mimeType = mime.getMimeTypeFromExtension(desiredExtension);
    	}else{
	    	mimeType  = ToolTip.getMimeType(file.getName());
    	}
		if(file.exists() && mimeType!=null && mimeType.toLowerCase().startsWith("image/") && context instanceof Activity){
			FragmentManager fragmentManager = ((Activity)context).getFragmentManager();
			
			ImageViewDialog dia = ImageViewDialog.newInstance(file);
			FragmentTransaction ft = fragmentManager.beginTransaction();
			dia.show(ft, "ImageViewDialog");
		}else{
			intent.setDataAndType(Uri.fromFile(file), mimeType);
        	context.startActivity(Intent.createChooser(intent, "Open with.."));
		}
    }

	/**
	 * check upgrade version info    
	 * @param context
	 * @param resCode
	 * @param resMsg
	 * @return
	 */
	public static boolean checkUpgradeNAuth(Context context, String resCode, String resMsg){
		// Handles two server result codes and returns true when it acted: "2" shows a
		// forced-upgrade dialog once while _alertUgF is null, and both its buttons end the app, OK
		// after opening the store page; "5" resets the stored UOPK. Other codes return false.
		boolean 	bIsEvent =false;
		if(_alertUgF == null && resCode.equals("2")  ){
			bIsEvent =true;
			
			String appVer ="";
			String appInfo ="";
			String[] tok = null;
			if (resMsg != null) {
				// resMsg fields are separated by the three-character sequence \b\f\t; field 0 is
				// the version and field 2 the description, each wrapped in parentheses when
				// non-empty. Example: "3.1\b\f\tx\b\f\tNew" gives "(3.1)" and "(New)\n".
				tok = resMsg.split("\b\f\t");
			}
			
			if(tok != null && tok[0].length() > 0)
				appVer = "("+tok[0]+")";
			if(tok != null && tok.length>2 && tok[2].length() > 0)
				appInfo = "("+tok[2]+")\n";
			
			String msg = String.format(context.getString(R.string.msg_upgrade_frc), appVer, appInfo);
			// Kept for the click handlers, which run after this method returns.
			_context = context;
			
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setMessage(msg)
			       .setPositiveButton(context.getString( R.string.lb_ok), new DialogInterface.OnClickListener() {
			           public void onClick(DialogInterface arg0, int arg1) {
			        	   arg0.dismiss();
							_alertUgF = null;
			        	   //market 연결로직
							Intent marketIntent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse("market://details?id="+ _context.getPackageName()  )   ); 
							_context.startActivity(marketIntent);
							UIHelper.killApp(true);
			           }
			       }).setNegativeButton(context.getString( R.string.lb_cancel), new DialogInterface.OnClickListener() {
			           public void onClick(DialogInterface arg0, int arg1) {
			        	   arg0.cancel();
							_alertUgF = null;
			        	   UIHelper.killApp(true);
			           }
			       });
			_alertUgF = builder.show();
		}else if(resCode.equals("5")  ){//로그인 정보 reset
			bIsEvent =true;
			NMConfiguration.getInstance(context).resetUopk(context);
		}
		return bIsEvent;
	}

	/**
	 * check upgrade version info  selective   
	 * @param context
	 */
	public static void checkUpgradeSel(Context context){
		// Optional upgrade prompt shown when hasUpgradeInfo() is 2, using upgrade fields 0 and 3.
		// Unlike the forced variant, Cancel keeps the app running and stores field 1 through
		// setMgrVersion.
		if(_alertUgS == null && NMConfiguration.getInstance(context).hasUpgradeInfo() == 2  ){
			String[] tok  =NMConfiguration.getInstance(context).getUpgradeInfo();

			String appVer ="("+tok[0]+")";
			String appInfo ="("+tok[3]+")\n";
			
			String msg = String.format(context.getString(R.string.msg_upgrade_sel), appVer, appInfo);
			_context = context;
			
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setMessage(msg)
			       .setPositiveButton(context.getString( R.string.lb_ok), new DialogInterface.OnClickListener() {
			           public void onClick(DialogInterface arg0, int arg1) {
			        	   arg0.dismiss();
							_alertUgS = null;
			        	   //market 연결로직
							Intent marketIntent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse("market://details?id="+ _context.getPackageName()  )   ); 
							_context.startActivity(marketIntent);
							UIHelper.killApp(true);
			           }
			       }).setNegativeButton(context.getString( R.string.lb_cancel), new DialogInterface.OnClickListener() {
			           public void onClick(DialogInterface arg0, int arg1) {
			        	   arg0.cancel();
							_alertUgS = null;
							NMConfiguration.getInstance(_context).setMgrVersion(NMConfiguration.getInstance(_context).getUpgradeInfo(1));
			           }
			       });
			_alertUgS = builder.show();
		}
	}

	/******************************************************
	 * 단말에 등록된 첫번째 google 계정의 email 을 가져온다.
	 * 
	 */

	public static String getEmail (Context context) {

	    // Returns the name of the first account of type "com.google", or null when the device has
	    // none.
	    AccountManager accountManager = AccountManager.get(context);

	    Account account = getAccount(accountManager);

	  

	    if (account == null) {

	        return null;

	    } else {

	        return account.name;

	    }

	}

	  

	private static Account getAccount (AccountManager accountManager) {

	    Account[] accounts = accountManager.getAccountsByType("com.google");

	    Account account;

	    if (accounts.length > 0) {

	        account = accounts[0];

	    } else {

	        account = null;

	    }

	    return account;

	}

	/**
	 * Returns a 60×60 thumbnail for an image path: the media store's micro thumbnail rotated by
	 * the file's EXIF orientation when the path is indexed, otherwise the file decoded at up to
	 * 300×300 and cropped. Only the indexed branch applies rotation.
	 */
	public static Bitmap getImageThumbnailForLocalFile(ContentResolver cr, String path){
		Cursor ca = cr.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[]{MediaStore.Images.Media._ID}, MediaStore.Images.Media.DATA + "=?", new String[]{path}, null);
		int id = -1;
		if(ca != null && ca.moveToFirst()){
			id = ca.getInt(ca.getColumnIndex(MediaStore.Images.Media._ID));
		}
		if(ca != null)	ca.close();
		Bitmap bitmap;
		if(id > 0){
			BitmapFactory.Options options = null;
			Bitmap bmp = MediaStore.Images.Thumbnails.getThumbnail(cr, id, MediaStore.Images.Thumbnails.MICRO_KIND, options);
			bmp = ThumbnailUtils.extractThumbnail(bmp, 60, 60);
			int degree = ImageUtils.GetExifOrientation(path);
			bitmap = ImageUtils.GetRotatedBitmap(bmp, degree);
		}else{
			bitmap = ThumbnailUtils.extractThumbnail(ImageUtils.SafeDecodeBitmapFile(path, 300, 300), 60, 60);
		}
		return bitmap;
	}

	/**
	 * Returns the DATA column (a file path) of the first row for a content Uri; the query must
	 * return at least one row.
	 */
	public static String getFilePathFromContentUri(Uri selectedVideoUri, ContentResolver contentResolver){
		String[] filePathColumn = {MediaStore.MediaColumns.DATA};
		Cursor cursor = contentResolver.query(selectedVideoUri, filePathColumn, null, null, null);
		cursor.moveToFirst();
		int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
		String filePath = cursor.getString(columnIndex);
		cursor.close();
		return filePath;
	}

	/**
	 * Path of a video thumbnail recorded for videoId, or null when the store has none.
	 */
	public static String getVideoThumailPath(Context context, long videoId){
		String thumbPath = null;
		String[] THUMB_PROJECTION = {MediaStore.Video.Thumbnails._ID, MediaStore.Video.Thumbnails.DATA};
		Uri thumbUri = MediaStore.Video.Thumbnails.EXTERNAL_CONTENT_URI;
		ContentResolver cr = context.getContentResolver();
		Cursor c = cr.query(thumbUri, THUMB_PROJECTION, MediaStore.Video.Thumbnails.VIDEO_ID + "=?", new String[]{String.valueOf(videoId)}, null);
		try{
			if(c.moveToFirst()){
				int dataId = c.getColumnIndex(MediaStore.Video.Thumbnails.DATA);
				thumbPath = c.getString(dataId);
			}
		}finally{
			if(c != null)
				c.close();
		}
		return thumbPath;
	}

	/**
	 * Media store id of the video at filePath, or -1. The path goes into LIKE with no wildcards
	 * added, so it matches the path itself (ASCII case-insensitively) unless the path contains %
	 * or _.
	 */
	public static long getVideoIdFromFilePath(String filePath, ContentResolver contentResolver){
		long videoId = -1;
		Uri videosUri = MediaStore.Video.Media.getContentUri("external");
		String[] projection = {MediaStore.Video.VideoColumns._ID};
		Cursor cursor = contentResolver.query(videosUri, projection, MediaStore.Video.VideoColumns.DATA + " LIKE ?", new String[]{filePath}, null);
		if(cursor.getCount() > 0){
			cursor.moveToFirst();
			int columnIndex = cursor.getColumnIndex(projection[0]);
			videoId = cursor.getLong(columnIndex);
		}
		cursor.close();
		return videoId;
	}

	/**
	 * Returns only a MINI_KIND thumbnail path; null when the video is not indexed or has no such
	 * thumbnail.
	 */
	public static String getVideoThumbnailPathForLocalFile(Context context, String videoPath){
		String thumbnailPath = null;
		ContentResolver cr = context.getContentResolver();
		long videoId = getVideoIdFromFilePath(videoPath, cr);
		if(videoId > 0){
			Cursor thumbCursor = null;
			try{
				thumbCursor = context.getContentResolver().query(MediaStore.Video.Thumbnails.EXTERNAL_CONTENT_URI, null,
						MediaStore.Video.Thumbnails.VIDEO_ID + " = " + videoId + " AND " + MediaStore.Video.Thumbnails.KIND + " = " + MediaStore.Video.Thumbnails.MINI_KIND, null, null);
				if(thumbCursor.moveToFirst()){
					int dataIndex = thumbCursor.getColumnIndexOrThrow(MediaStore.Video.Thumbnails.DATA);
					thumbnailPath = thumbCursor.getString(dataIndex);
				}
			}finally{
				if(thumbCursor != null)
					thumbCursor.close();
			}
		}
		return thumbnailPath;
	}

	/**
	 * 60×60 video thumbnail: the stored micro one, then the stored mini one, then one generated
	 * from the file, each tried only when the previous result is null.
	 */
	public static Bitmap getVideoThumbnailForLocalFile(ContentResolver cr, String path){
		Cursor ca = cr.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, new String[]{MediaStore.Video.Media._ID}, MediaStore.Video.Media.DATA + "=?", new String[]{path}, null);
		int id = -1;
		if(ca != null && ca.moveToFirst()){
			id = ca.getInt(ca.getColumnIndex(MediaStore.Video.Media._ID));
		}
		if(ca != null)	ca.close();
		Bitmap bmpThumb = null;
		if(id > 0){
			bmpThumb = MediaStore.Video.Thumbnails.getThumbnail(cr, id, MediaStore.Video.Thumbnails.MICRO_KIND, null);
			if(bmpThumb == null)
				bmpThumb = MediaStore.Video.Thumbnails.getThumbnail(cr, id, MediaStore.Video.Thumbnails.MINI_KIND, null);
		}
		if(bmpThumb == null)
			bmpThumb = ThumbnailUtils.createVideoThumbnail(path, MediaStore.Video.Thumbnails.MICRO_KIND);
		return ThumbnailUtils.extractThumbnail(bmpThumb, 60, 60);
	}

	/**
	 * Birthdays show only for fstatus 9 with at least six characters; an eight-character value
	 * shows only when its last character is 'F', while any other length from six up shows.
	 */
	public static boolean canDisplayBirthday(int fstatus, String ezBirth){
		boolean bShow = false;
		if(fstatus == 9 && ezBirth != null && ezBirth.length() >= 6){
			if(ezBirth.length() == 8){
				bShow = ezBirth.charAt(7) == 'F';
			}else{
				bShow = true;
			}
		}
		return bShow;
	}

	/**
	 * Characters 2–3 are the month and 4–5 the day, and a leading 'L' adds the lunar mark. Korean
	 * settings use a month/day resource string; others build a date in 1970 and format it "MMM d",
	 * so characters "0315" give "Mar 15" in English.
	 */
	public static String getBirthdayDisplay(Context context, String ezBirth){
		if(ezBirth == null || ezBirth.length() < 6)
			return "";
		StringBuilder sbBirth = new StringBuilder();
		if(ezBirth.charAt(0) == 'L'){		//음력
			sbBirth.append("(" + NeMoimActivity.getContext().getString(R.string.lb_common_lunarshort) + ")");
		}
		String tempDay;
		if("KO".equalsIgnoreCase(NMConfiguration.getInstance(context).getSlanguageCode())){
			int m = ToolTip.getIntValue(ezBirth.substring(2, 4));
			int d = ToolTip.getIntValue(ezBirth.substring(4, 6));
			tempDay = NeMoimActivity.getContext().getString(R.string.msg_ceu_at_month_day, m, d);
		}else{
			Date birth = DateTimeUtil.getNow("1970", ezBirth.substring(2, 4), ezBirth.substring(4, 6)).getTime();
			tempDay = DateTimeUtil.getFormatString("MMM d", birth);
		}
		sbBirth.append(tempDay);
		return sbBirth.toString();
	}

	/**
	 * Measures the bounds of a capital A at the given size, then scales that pixel height again as
	 * if it were dp. Example at density 2: fontSize 10 dp is 20 px text; if the A is 14 px tall,
	 * 28 is returned. pixelV true takes fontSize as pixels already.
	 */
	public static int getFontHeight(int fontSize , Resources res, boolean pixelV){
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG| Paint.LINEAR_TEXT_FLAG);
		
        int pixel = pixelV?fontSize:(int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,fontSize , res.getDisplayMetrics());
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(pixel);
        Rect bounds = new Rect();

        paint.getTextBounds("A", 0, 1, bounds);
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,bounds.height(), res.getDisplayMetrics()); 
	}

	/**
	 * Same measurement without the second scaling: COMPLEX_UNIT_PX returns the value unchanged.
	 */
	public static int getFontHeightPX(int fontSize , Resources res, boolean pixelV){
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG| Paint.LINEAR_TEXT_FLAG);
		
        int pixel = pixelV?fontSize:(int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,fontSize , res.getDisplayMetrics());
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(pixel);
        Rect bounds = new Rect();

        paint.getTextBounds("A", 0, 1, bounds);
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX,bounds.height(), res.getDisplayMetrics()); 
	}
	
	/**
	 * Pixel width of str's drawn bounds, which cover the ink rather than the advance width; a null
	 * or empty string gives 0.
	 */
	public static int getDisplayStringWidth(String str,int fontSize , Resources res, boolean pixelV){
		if(str ==null || str.length() == 0)			return 0;
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG| Paint.LINEAR_TEXT_FLAG);
				
		int pixel = pixelV?fontSize:(int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,fontSize , res.getDisplayMetrics());
				
        paint.setTextAlign(Paint.Align.CENTER);				
        paint.setTextSize(pixel);
        Rect bounds = new Rect();

        paint.getTextBounds(str, 0, str.length(), bounds);

		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX,bounds.width(), res.getDisplayMetrics()); 
	}
	
    /**
     * Returns the DATA of the image with the largest _ID, parsed as a Uri without a scheme, or
     * null when the store has no images; the query must return a cursor.
     */
    public static Uri   getLastCapturedUri(android.content.Context context)
    {
        Uri uri = null;
        String[] projection ={  MediaStore.Images.Media.DATA, MediaStore.Images.Media._ID }; 
        String sort =MediaStore.Images.Media._ID+" DESC" ; 
        Cursor ic =context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,projection,null, null, sort); 
        if(ic.getCount()>0){ 
                ic.moveToFirst(); 
                uri = Uri.parse(ic.getString(0));
        } 
        ic.close(); 
        return uri; 
    }	

	/**
	 * Example: 16 dp at density 1.5 gives 24 px.
	 */
	public static float dipToPixels(Context context, float dipValue) {
	    DisplayMetrics metrics = context.getResources().getDisplayMetrics();
	    return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dipValue, metrics);
	}	
	
	
	
	  /**
	   * True when the top activity of the most recent task belongs to a package whose name
	   * contains this app's package name.
	   */
	  public static boolean isForegrdound(Context context){
		  	ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		    // get the info from the currently running task
		    List<ActivityManager.RunningTaskInfo> list = am.getRunningTasks(1);
		    ComponentName cn= list.get(0).topActivity;
		    final String name = cn.getPackageName();
		    
		    return name.indexOf(context.getPackageName()) >-1;
	  }
	  
	  /**
	   * getIdentifier returns 0 when no resource matches; -1 means the lookup threw.
	   */
	  public static int getResourceId(Resources res, String pVariableName, String pResourcename, String pPackageName)
	  {
	    try {
	      return res.getIdentifier(pVariableName, pResourcename, pPackageName);
	    }
	    catch (Exception e) {
	    	e.printStackTrace();
	      return -1;
	    } 
	  }  
	  

	/**
	 * Context-menu header for a local file: type icon, name and "date [size]", prefixed with the
	 * cached owner name when the path is recorded with an owner UOPK above 0.
	 */
	public static View getSFileContextMenuHeader(Context context, File file){
		View hv = LayoutInflater.from(context).inflate(R.layout.file_ctxmenu_header, null);
		ImageView ivThumb = (ImageView) hv.findViewById(R.id.ivThumb);
		TextView tvTitle = (TextView) hv.findViewById(R.id.tvTitle);
		TextView tvInfo = (TextView) hv.findViewById(R.id.tvInfo);

		ivThumb.setImageResource(getFileExtentionIcon(file.getName(),0));//TODO 폴더 여부에 따른 다른 아이콘을 보여준다.
		tvTitle.setText(file.getName());
		Date dtAt = new Date(file.lastModified());
	  	String info = DateTimeUtil.getFormatStr4List(context,dtAt )+" ["+getFileSizeDisplayed(file.length())+"]";    
		long ownerUopk = MoimDBAdapter.getInstance(context).getSFileOwnerByFilePath(file.getAbsolutePath());
		if(ownerUopk > 0){
			String ownerName = MoimDBAdapter.getInstance(context).getCachedName(ownerUopk, null);
			if(ownerName != null)
				info = ownerName+" "+info;
		}
		tvInfo.setText(info);
		
		return hv;
	}
	
	/**
	 * Name-only variant that hides the info line.
	 */
	public static View getSFileContextMenuHeader(Context context, String fileName){
		View hv = LayoutInflater.from(context).inflate(R.layout.file_ctxmenu_header, null);
		ImageView ivThumb = (ImageView) hv.findViewById(R.id.ivThumb);
		TextView tvTitle = (TextView) hv.findViewById(R.id.tvTitle);
		TextView tvInfo = (TextView) hv.findViewById(R.id.tvInfo);

		ivThumb.setImageResource(getFileExtentionIcon(fileName,0));//TODO 폴더 여부에 따른 다른 아이콘을 보여준다.
		tvTitle.setText(fileName);
		tvInfo.setVisibility(View.GONE);
		
		return hv;
	}
	
	/**
	 * Returns a path in saveFilePath that does not exist yet: the name itself, or name_0, name_1
	 * and so on before the extension; example: with "a.txt" and "a_0.txt" present it returns the
	 * path of "a_1.txt", and a name without extension becomes "a_0".
	 */
	public static String getSavedFileNameNotExists(String saveFilePath, String saveFileName){
    	//파일명이 같은 것이 있다면 다른이름으로 저장
        File saveFile = new File(saveFilePath,saveFileName);
        if(saveFile.exists()){
            int fi=0;
            String fnprefix = ToolTip.getFilePrefix(saveFileName);
            String fnext = ToolTip.getFileExtention(saveFileName);
            fnext = fnext.length()>0?"."+fnext:fnext;
            while(true){
            	String s = fnprefix+"_"+fi++ +fnext;
            	saveFile = new File(saveFilePath,s);
            	if(!saveFile.exists())	break;
            }
        }
		return saveFile.getAbsolutePath();
	}
	/**
	 * 다운로드 매니저가 사용 가능한지 확인
	 * @param context
	 * @return 가능 - true , 불가능 - false 
	 */
	public static boolean isDownloadManagerAvailable(Context  context){
		// Available means API 9 or later and a resolvable system downloads list activity; any
		// exception counts as unavailable.
		try{
		    if (Build.VERSION.SDK_INT >= 9) {
		    	Intent intent = new Intent(Intent.ACTION_MAIN);
			    intent.addCategory(Intent.CATEGORY_LAUNCHER);
			    intent.setClassName("com.android.providers.downloads.ui", "com.android.providers.downloads.ui.DownloadList");         
			    List<ResolveInfo> list = context.getPackageManager().queryIntentActivities(intent,PackageManager.MATCH_DEFAULT_ONLY);
		    	return list.size() > 0;
			}
		}catch(Exception e){
			
		}
	    return false;
	}
	
	

    /**
     * registerReceiver with a null receiver only returns the last sticky ACTION_BATTERY_CHANGED
     * intent and registers nothing. Charging, or plugged in and full, reports 100; otherwise
     * level/scale, e.g. 45/100 gives 45. No sticky intent also gives 100.
     */
    public static int getBatteryPercentage(Context context) {

    	IntentFilter iFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);

    	Intent batteryStatus = context.getApplicationContext().registerReceiver( null, iFilter);

    	int percentage = 100;

    	if (batteryStatus != null) {

		    int plugged = batteryStatus.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
		    int level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
		    int scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
		    int status = batteryStatus.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
		  
		    boolean isCharging = status == BatteryManager.BATTERY_STATUS_CHARGING
		    	|| (plugged > 0 && status == BatteryManager.BATTERY_STATUS_FULL);
		    
		    if (! isCharging){
		    	float batteryPct = ((float)level) / ((float)scale);
		    	percentage = (int) (batteryPct * 100f);
			}
    	}
    	return percentage;
    }
    
    /**
     * sharedFile upload 허용 정책에 따라 배터리 퍼센트 반환 
     * @param context
     * @return 충전중이면 100, 충전중만 허용일 때 미충전이면 -100, 설정 퍼센트 미만이면 음수의 현재 퍼센트
     */
    public static int checkAllowSFUploadBattery(Context context) {
    	// Examples: charging gives 100; not charging with charge-only set gives -100; limit 30 at
    	// level 20 gives -20; limit 30 at level 50 gives 50.
    	NMConfiguration conf = NMConfiguration.getInstance(context);
    	int rechangeOnly = conf.getAllowSFUploadRechangeOnly();
    	int batteryLimit = conf.getAllowSFUploadBetteryPercent();
    	IntentFilter iFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);

    	Intent batteryStatus = context.getApplicationContext().registerReceiver( null, iFilter);

    	int presentBattery = 100;

    	if (batteryStatus != null) {

		    int plugged = batteryStatus.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
		    int level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
		    int scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
		    int status = batteryStatus.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
		  
		    boolean isCharging = status == BatteryManager.BATTERY_STATUS_CHARGING || (plugged > 0 && status == BatteryManager.BATTERY_STATUS_FULL);
		    //Connected charging 
		    if (isCharging){
		    	presentBattery = 100;
			}else{
		    	float batteryPct = ((float)level) / ((float)scale);
		    	presentBattery = (int) (batteryPct * 100f);
		    	if(rechangeOnly == 1){		//무조건 충전시만 파일을 송신한다.
		    		presentBattery = -100;
		    	}else if(batteryLimit > presentBattery){ // 배터리 충전정책 에 미 부합 함
		    		presentBattery *= (-1);
		    	}
			}
    	}
    	return presentBattery;
	}
    
	/**
	 * check if the Locale is Right to Left
	 * @param context
	 * @return
	 */
	public static boolean isRTL(Context context){
		Resources res=context.getResources();
		return res.getBoolean(R.bool.is_right_to_left);
	}
	
	/**
	 * 원하는 패키지가 설치되었는지 
	 * @param context
	 * @return
	 */
	public static boolean isPackageInstalled(final Context context, final String pkgName){
	    // Only the NameNotFoundException outcome decides the answer; the package info itself is
	    // discarded.
	    try {
	    	
	      context.getPackageManager().getPackageInfo(pkgName,
	          PackageManager.GET_ACTIVITIES);
	      return true;
	    } catch (PackageManager.NameNotFoundException e) {
	    	e.printStackTrace();
	    	return false;
	    }
	}
	/**
	 * Alert with a warning icon and an OK that only dismisses; the title comes from another
	 * library's app_name resource.
	 */
	public static void showSimpleAlertMessage(final Context context, final String message){
		new AlertDialog.Builder(context).setIcon(android.R.drawable.ic_dialog_alert)
        .setTitle(com.caldroid.R.string.app_name)
        .setMessage(message)
        .setPositiveButton(android.R.string.ok, null)
        .create().show();
	}
	
	public static boolean sendSnsUrlMessage(final Context context, final int snsCode,String viewMsg, String linkUrl){
		return sendSnsUrlMessage(context, snsCode, viewMsg, linkUrl, null);
	}
	/**
	 * Shares a message and link through the target picked by snsCode and returns true once a send
	 * or intent was issued: 70 through the Kakao link library, 71 the Facebook login activity in
	 * friend-pick mode, 72 to 74 apps checked by package name, 75 the SMS composer, 76 an email
	 * chooser, 77 a plain-text chooser. Unknown codes return false.
	 */
	public static boolean sendSnsUrlMessage(final Context context, final int snsCode,String viewMsg, String linkUrl, String imgInfo[]){
		boolean sendSucess = false;
		if(snsCode == 70){		//kakao
            if(!sendSucess) {
	            try{
		           	KakaoLink kakaoLink = KakaoLink.getKakaoLink(context);        	                
		           	final KakaoTalkLinkMessageBuilder kakaoTalkLinkMessageBuilder =
		           	kakaoLink.createKakaoTalkLinkMessageBuilder();
		           	kakaoTalkLinkMessageBuilder.addText(viewMsg);

		           	kakaoTalkLinkMessageBuilder.addWebButton(context.getString(R.string.kakaolink_url_text), linkUrl);
		           	
		           	// imgInfo is {url, width, height}; images under 10 px on a side are skipped,
		           	// and the shorter side is raised to 100 keeping the ratio: 300×50 becomes
		           	// 600×100, 80×200 becomes 100×250. A parse error drops only the image.
		           	if(imgInfo != null && imgInfo.length > 2){//url, width, height
		           		String imgUrl = imgInfo[0];
		           		try{
		           			int imgWidth = Integer.parseInt(imgInfo[1]);
		           			int imgHeight = Integer.parseInt(imgInfo[2]);
		           			if(imgUrl.length() > 0 && imgWidth >= 10 && imgHeight >= 10 ){
		           				if(imgWidth > imgHeight){
		           					if(imgHeight < 100){
		           						imgWidth = imgWidth*100/imgHeight;
		           						imgHeight = 100;
		           					}
		           				}else{
		           					if(imgWidth < 100){
		           						imgHeight = imgHeight*100/imgWidth;
		           						imgWidth = 100;
		           					}
		           				}
		            		 	kakaoTalkLinkMessageBuilder.addImage(imgUrl, imgWidth, imgHeight);
		           			}
		           		}catch(Exception e){}
		           	}
		             
		           if(kakaoLink == null){
			           showSimpleAlertMessage(context, context.getString(R.string.kakaolink_errmsg));
			           return sendSucess;
		           }
		       	   kakaoLink.sendMessage(kakaoTalkLinkMessageBuilder.build(), context);
		       	   sendSucess = true;
	             } catch (Exception e) {		//kakaotalk 전송 실패 시
	            	 e.printStackTrace();
	            	 showSimpleAlertMessage(context, context.getString(R.string.kakaolink_errmsg));
	            	 return sendSucess;
	             }
            }
		}else if(snsCode == 71){		//facebook
			Intent it = new Intent(context, FacebookLoginActivity.class);
			it.putExtra("execMode", FacebookLoginActivity.MODE_PICKFRIENDS4BOARDSHARE);
			it.putExtra("inviteMsg", viewMsg);
			it.putExtra("inviteUrl", linkUrl);
			context.startActivity(it);
			sendSucess = true;
		}else if(snsCode == 72){		//band
        	if(!AndroidTools.isPackageInstalled(context, "com.nhn.android.band")){
        		showSimpleAlertMessage(context, context.getString(R.string.bandlink_errmsg));
        		return sendSucess;
        	}
			  Intent intent = new Intent(Intent.ACTION_SEND); 
			  intent.setType("text/plain"); 
		      intent.putExtra(android.content.Intent.EXTRA_SUBJECT, viewMsg); 
		      intent.putExtra(android.content.Intent.EXTRA_TEXT, linkUrl); 
		      intent.setPackage("com.nhn.android.band");
		      context.startActivity(intent);

		       sendSucess = true;
		}else if(snsCode == 73){		//whatsapp
        	if(!AndroidTools.isPackageInstalled(context, "com.whatsapp")){
        		showSimpleAlertMessage(context, context.getString(R.string.applink_errmsg, context.getString(R.string.lb_sns_whatsapp)));
        		return sendSucess;
        	}
        	try{
	        	// The message and link are joined by a newline and URL-encoded as UTF-8 into the
	        	// app's send URI.
	        	String lineuri = "whatsapp://send?text=" +  java.net.URLEncoder.encode(viewMsg + "\n" + linkUrl , "utf-8");
	     	    Uri uri = Uri.parse(lineuri); 
	     	    Intent it = new Intent(Intent.ACTION_VIEW, uri); 
	
	     	    context.startActivity(it);
	     	   sendSucess = true;
        	}catch(Exception e){e.printStackTrace();}
		}else if(snsCode == 74){		//line
        	if(!AndroidTools.isPackageInstalled(context, "jp.naver.line.android")){
        		showSimpleAlertMessage(context, context.getString(R.string.applink_errmsg, context.getString(R.string.lb_sns_line)));
        		return sendSucess;
        	}
        	try{
	        	String lineuri = "line://msg/text/" +  java.net.URLEncoder.encode(viewMsg + "\n" + linkUrl , "utf-8");
	     	    Uri uri = Uri.parse(lineuri); 
	     	    Intent it = new Intent(Intent.ACTION_VIEW, uri); 
	
	     	    context.startActivity(it);
	     	   sendSucess = true;
        	}catch(Exception e){e.printStackTrace();}
		}else if(snsCode == 75){		//message
			 Intent sendIntent = new Intent(Intent.ACTION_VIEW);         
			 sendIntent.putExtra("sms_body", viewMsg + "\n" + linkUrl);
			 sendIntent.setType("vnd.android-dir/mms-sms");
			 context.startActivity(sendIntent);
		     sendSucess = true;
		}else if(snsCode == 76){		//email
			Intent sendIntent = new Intent();
		      sendIntent.setAction(Intent.ACTION_SEND);
		      sendIntent.putExtra(Intent.EXTRA_SUBJECT, context.getText(R.string.lb_common_share_post));
		      sendIntent.putExtra(Intent.EXTRA_TEXT, viewMsg + "\n\n" + linkUrl);
		      // message/rfc822 limits the chooser to apps that handle email.
		      sendIntent.setType("message/rfc822");
		      context.startActivity(Intent.createChooser(sendIntent, context.getText(R.string.lb_common_share_post)));
		      sendSucess = true;
		}else if(snsCode == 77){		//else
			 Intent sendIntent = new Intent(); 
		      sendIntent.setAction(Intent.ACTION_SEND);           
		      sendIntent.putExtra(Intent.EXTRA_SUBJECT, viewMsg);           
		      sendIntent.putExtra(Intent.EXTRA_TEXT, linkUrl);           
		      sendIntent.setType("text/plain"); 
		      context.startActivity(Intent.createChooser(sendIntent, context.getText(R.string.lb_common_share_post)));
		      sendSucess = true;
		}
		return sendSucess;
	}
	
	/**
	 * Above API 20 getRunningTasks no longer reports other apps' tasks, so process importance is
	 * checked instead.
	 */
	@SuppressWarnings("deprecation")
	public static boolean isTopActivity(Context context, String packageName) {
		return (Build.VERSION.SDK_INT > 20) ? isTopActivityL(context,packageName)
				:isTopActivityKitkat(context,packageName);
	}
	@SuppressWarnings("deprecation")
	private static boolean isTopActivityKitkat(Context context, String packageName) {
		// True when the top task's top activity package contains packageName as a substring.
		boolean isTop = false;
		ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		List< ActivityManager.RunningTaskInfo > taskInfo = activityManager.getRunningTasks(1);
		ComponentName topActivity = taskInfo.get(0).topActivity;
		String topActivityPackageName = topActivity.getPackageName();
		if(topActivityPackageName.indexOf(packageName) >=0){
			isTop = true;
		}
		return isTop;
	}
	@SuppressWarnings("deprecation")
	private static boolean isTopActivityL(Context context, String packageName) {
		// True when any foreground-importance process name contains packageName, so a name such as
		// "pkg:remote" also matches.
		boolean isTop = false;
		ActivityManager am = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> processInfos = am.getRunningAppProcesses();
		for(ActivityManager.RunningAppProcessInfo processInfo : processInfos){
			if(processInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) { // 최상단 Foreground Process Info
				if(processInfo.processName.indexOf(packageName) >=0){
					isTop = true;
				}
			}
		}
		return isTop;
	}

	/**
	 * Broadcasts a launcher badge count of unread chats plus pending counts. Each category counts
	 * only while its stored rc.* property is 0; a non-zero property makes it add 0. Example: 3
	 * unread chats, rc.download 0 with 2 download jobs, all other properties non-zero gives 5.
	 * Skipped when UOPK is negative or no launcher activity is found; exceptions are swallowed.
	 */
	public static void badgeCountUpdate(Context context) {
		try{
            if(NMConfiguration.getInstance(context).getUOPK() < 0)
            	return;
			int totalUn = 0;

			int chatUn = MoimDBAdapter.getInstance(context).getChatUnreadCount(-1);
			totalUn += chatUn;
			int readedDN = PropertyUtil.getInstance(context).getPropertyInt("rc.download", 0);
			int readedUP = PropertyUtil.getInstance(context).getPropertyInt("rc.upload", 0);

			int readedFT = PropertyUtil.getInstance(context).getPropertyInt("rc.reqfrndstome", 0);
			int readedFB = PropertyUtil.getInstance(context).getPropertyInt("rc.reqfrndsbyme", 0);
			int readedMM = PropertyUtil.getInstance(context).getPropertyInt("rc.reqmoims", 0);
			if(readedDN == 0)	readedDN = MoimDBAdapter.getInstance(context).getCountSHJob(100);
			else				readedDN = 0;
			if(readedUP == 0)	readedUP = MoimDBAdapter.getInstance(context).getCountSHJob(200);
			else				readedUP = 0;

			if(readedFT == 0)	readedFT += MoimDBAdapter.getInstance(context).getCountPndMoimsNRecvFrnds(1);
			else				readedFT = 0;

			if(readedFB == 0)	readedFB = MoimDBAdapter.getInstance(context).getCountPndMoimsNRecvFrnds(3);

			if(readedMM == 0)	readedMM = MoimDBAdapter.getInstance(context).getCountOfMoim(3);
			else				readedMM = 0;

			int un =	(readedUP+readedDN + readedFT + readedMM );
			totalUn += un;
			if(totalUn >= 0){
				String launcherClassName = getLauncherClassName(context);
				if(launcherClassName == null)
				{
				    return;
				}
				Intent intent = new Intent("android.intent.action.BADGE_COUNT_UPDATE");
				intent.putExtra("badge_count", totalUn);
				intent.putExtra("badge_count_package_name", context.getPackageName());
				intent.putExtra("badge_count_class_name", launcherClassName);
				if(Build.VERSION.SDK_INT > 10)
				{
					intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				}
				
				context.sendBroadcast(intent);
			}
        } catch (Exception e) {               
                e.printStackTrace();
        }
	}

	/**
	 * Returns the first launcher activity declared by this package, or null.
	 */
	public static String getLauncherClassName(Context context) {
		Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_LAUNCHER);
		intent.setPackage(context.getPackageName());

		List<ResolveInfo> resolveInfoList = context.getPackageManager().queryIntentActivities(intent, 0);
		return resolveInfoList!=null && resolveInfoList.size() > 0 ? resolveInfoList.get(0).activityInfo.name : null;
	}

	

	/**
	 * Adapter for the share-type dialog: three parallel lists give each row its label, description
	 * and icon name, and the icon name is resolved as a drawable of this package.
	 */
	public static class _popupShareTypeAdapter extends ArrayAdapter<String> {
		private  final String TAG = "popupMenuAdapter";
		private Context mContext;
		private List<String> mMenuList;
		private List<String> mMenuInfo;
		private List<String> mIcons;
		private final int resId;
		
		public _popupShareTypeAdapter(Context context, int textViewResourceId, List<String> items, List<String> itemsinfo, List<String> icons) {
			super(context, textViewResourceId, items);
			
			mContext = context;
			mMenuList = items;
			mMenuInfo = itemsinfo;
			mIcons = icons;
			resId = textViewResourceId;
		}
	
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			View view = convertView;
			
			// Reuses convertView when the list recycles a row and inflates only for new rows.
			if (view == null) {
				LayoutInflater inflator = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				view = inflator.inflate(resId, null);
			}

			ImageView ivPhoto = (ImageView) view.findViewById(R.id.iv_image);
			TextView tvItem = (TextView) view.findViewById(R.id.tv_item);
			TextView tvItemInfo = (TextView) view.findViewById(R.id.tv_iteminfo);
            String to = mMenuList.get(position);
			if(to != null){
				// getIdentifier returns 0 for an icon name with no matching drawable.
				int drawableId = mContext.getResources().getIdentifier(mIcons.get(position), "drawable", mContext.getApplicationContext().getPackageName());
				ivPhoto.setImageResource(drawableId);
				ivPhoto.setVisibility(View.VISIBLE);
				tvItem.setText(to);
				tvItemInfo.setText(mMenuInfo.get(position));
			}
			return view;
		}
		
	}	
}

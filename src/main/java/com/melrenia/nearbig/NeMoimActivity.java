/*
 * Main tabbed home screen of the app. It asks for the phone-state permission first; once that is
 * granted, it builds a five-tab TabHost, a sliding side menu and a banner strip, and starts
 * background work by sending explicit broadcasts to MoimReceiver and queuing jobs through
 * MoimDBAdapter. The mBootParam field holds the launch reason from push notifications, deep links
 * or internal restarts, and onCreate, onNewIntent, onResume and initUINService each branch on it
 * and clear it once handled. Badge counts go from database queries through updateBadgeInfo into
 * BadgeTabManager, side-menu text views and a launcher broadcast. Friend and group invitations
 * arrive as encrypted link parameters, are checked against local data and are confirmed in custom
 * dialogs; server replies come back through processResponse and updateUI.
 */
package com.melrenia.nearbig;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.request.target.BitmapImageViewTarget;
import com.melrenia.app.CheckImageView;
import com.melrenia.app.CustomDialog;
import com.melrenia.app.badge.BadgeTabManager;
import com.melrenia.app.badge.BadgeTabWidget;
import com.melrenia.app.slidingmenu.SimpleSideDrawer;
import com.melrenia.nearbig.ad.AdViewManager;
import com.melrenia.nearbig.auth.AuthAskRegister;
import com.melrenia.nearbig.auth.AuthLogin;
import com.melrenia.nearbig.auth.AuthMain;
import com.melrenia.nearbig.board.BoardListViewLmActivity;
import com.melrenia.nearbig.board.BoardListViewLmFragment;
import com.melrenia.nearbig.board.BoardWriteActivity;
import com.melrenia.nearbig.board.FileListViewActivity;
import com.melrenia.nearbig.chat.ChatRoomListFragment;
import com.melrenia.nearbig.chat.ChatTools;
import com.melrenia.nearbig.chat.ChatViewActivity;
import com.melrenia.nearbig.cloud.dropbox.DropBoxLinkActivity4Direct;
import com.melrenia.nearbig.cloud.googledrive.GoogleDriveLinkActivity4Direct;
import com.melrenia.nearbig.cloud.googledrive.GoogleDriveTools;
import com.melrenia.nearbig.cloud.onedrive.OneDriveLinkActivity4Direct;
import com.melrenia.nearbig.cloud.youtube.YouTubeLinkActivity;
import com.melrenia.nearbig.conf.NMConfiguration;
import com.melrenia.nearbig.data.BannerItem;
import com.melrenia.nearbig.data.BaseMember;
import com.melrenia.nearbig.data.MoimInfo;
import com.melrenia.nearbig.db.MoimDBAdapter;
import com.melrenia.nearbig.listener.AsyncTaskerUIListener;
import com.melrenia.nearbig.listener.CustmDialogListener;
import com.melrenia.nearbig.manager.BannerManager;
import com.melrenia.nearbig.manager.ChatDataManager;
import com.melrenia.nearbig.manager.MoimDataManager;
import com.melrenia.nearbig.moim.MoimTools;
import com.melrenia.nearbig.mydir.MyDirViewActivity;
import com.melrenia.nearbig.protocol.JiinProtocolHelper;
import com.melrenia.nearbig.protocol.JiinRequest;
import com.melrenia.nearbig.protocol.MoimProtocolHelper;
import com.melrenia.nearbig.protocol.MoimRequest;
import com.melrenia.nearbig.protocol.MoimResponse;
import com.melrenia.nearbig.protocol.ProtocolTools;
import com.melrenia.nearbig.schedule.MoimCalendarActivity;
import com.melrenia.nearbig.service.MoimReceiver;
import com.melrenia.nearbig.service.ScreenReceiver;
import com.melrenia.nearbig.setting.SettingMainActivity;
import com.melrenia.nearbig.wifitag.WifiTagManagerActivity;
import com.melrenia.nearbig.worker.DoJiinNetWorker;
import com.melrenia.nearbig.worker.DoMoimNetWorker;
import com.melrenia.util.AESCryptS;
import com.melrenia.util.AndroidTools;
import com.melrenia.util.AppPermissionUtil;
import com.melrenia.util.AppRestartUtil;
import com.melrenia.util.ByteUtils;
import com.melrenia.util.ImageUtils;
import com.melrenia.util.PropertyUtil;
import com.melrenia.util.RSATools;
import com.melrenia.util.StringUtil;
import com.facebook.FacebookRequestError;
import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.facebook.model.GraphObject;
import com.google.android.gcm.GCMRegistrar;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.crypto.Cipher;

import net.daum.adam.publisher.AdInterstitial;
import net.daum.adam.publisher.AdView;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity implements five listener interfaces: async worker callbacks (preExecute,
 * processResponse, updateUI), tab changes, custom dialog buttons, banner notifications (notify,
 * cancel) and view clicks. Because of this, it passes itself as the callback wherever one of these
 * is needed.
 */
public class NeMoimActivity extends Activity implements AsyncTaskerUIListener, 
			TabHost.OnTabChangeListener, CustmDialogListener, BannerManager.BannerNotifyListener, View.OnClickListener {
	/**
	 * Left drawer built in resetSlidingMenuButton. onClick checks isClosed() on it, so the menu
	 * rows react only while the drawer is open.
	 */
	private SimpleSideDrawer slide_me;
	static {
		// Sets the view tag id Glide uses when the class loads, before any instance exists. Any
		// exception here is swallowed, so class loading never fails because of this call.
		try {
			BitmapImageViewTarget.setTagId(R.id.Glide_ViewTarget);
		} catch (Exception e) {
		}
	}

	private static final String TAG = "NeMoimActivity";

	private TabHost m_tabHost = null;

	/**
	 * Per-slot refresh counters indexed by the TAB_ constants. updateBadgeInfo recomputes a slot
	 * only after its counter has gone above zero, so a slot stays untouched until some caller has
	 * asked for it once. resetAll swaps in a new zeroed array to restart this gating.
	 */
	private int _updateCount[] = new int[TAB_COUNT];
	/**
	 * Cleared at the end of every full onResume pass and set back to true by resetAll.
	 */
	private boolean bFirstResume = true;
	/**
	 * Makes sure the PRS command 401 broadcast at the end of onResume is sent once per activity
	 * instance, and only after a logged-in user is known.
	 */
	private boolean bFirstPRSData = true;
	/**
	 * When true, onResume falls through to refreshing every badge slot. The "_passworkcheck_OK"
	 * boot parameter sets it again.
	 */
	private boolean bCheckLock = true;
	/**
	 * Room number taken from a chat push. onResume reuses it when it reopens ChatViewActivity for
	 * a pending C2DM2CHAT boot parameter.
	 */
	private String _chatRoomNum = null;
	/**
	 * Set from the SHOWTAB_MAIN extra. This is the TabHost index to select once the tabs exist,
	 * and it is applied in initUINService or onResume.
	 */
	private int _showTabMain = 0;
	/**
	 * Set from the SHOWTAB_SUB extra. It is not used as a tab index here; it is written back into
	 * this activity's intent as the "SHOWTAB" extra so the tab content can read it.
	 */
	private int _showTabSub = 0;

	/**
	 * True once initUINService has built the tabs. onNewIntent with no boot key uses it to choose
	 * between building the UI and simply returning to tab 0; resetAll sets it back to false.
	 */
	private boolean bInitUI = false;
	/**
	 * Screen on/off receiver registered in onCreate. It is unregistered in onDestroy only when
	 * this object is still the registered main instance.
	 */
	ScreenReceiver _ScreenOnOff = null;
	private int _listTypePrev = 0;
	private int _listType = 0;
	private long _listTargetPk = -1;
	/**
	 * One-shot flag: when set, the next onResume returns right after reattaching the banner
	 * listener, skipping the language, login and badge work, and clears the flag.
	 */
	private boolean isNoReload = false;

	/**
	 * uopk of the user who sent a friend invitation through a link, or -1 when none is pending. It
	 * is set by the "friendRequestSns" boot key and cleared when the request is accepted, is
	 * already a friendship, or cannot be resolved.
	 */
	private long _snsReqFriendUopk = -1;
	/**
	 * uopk whose friend acceptance request is in flight. updateUI reads it to name the new friend,
	 * and the retry button of the failure dialog resends with it.
	 */
	private long _snsAcceptFriendUopk = -1;
	/**
	 * Group id from a "groupRequestSns" invitation. A positive value is required before
	 * processResponse and updateUI treat a group-info reply as belonging to this invitation.
	 */
	private long _snsReqGroupGpk = -1;
	/**
	 * Group details shown in the join dialog. They come either from local data or from
	 * processResponse, which builds them from the server reply.
	 */
	private MoimInfo _snsReqGroupMoimInfo = null;
	/**
	 * Group id whose link-based join request is in flight. After success, updateUI queues request
	 * 304 for it; the failure dialog's retry button resends with it.
	 */
	private long _snsAcceptGroupGpk = -1;
	/**
	 * Listener registered by another component through setMoimListener and handed out by
	 * getMoimUIListener. resetAll drops it.
	 */
	private AsyncTaskerUIListener _moimListener = null;
	
	public void setMoimListener(AsyncTaskerUIListener l) {
		_moimListener = l;
	}

	/**
	 * Fallback context for getContext when no main instance is alive, for example before onCreate
	 * has published one or after onDestroy has cleared it.
	 */
	private static Context contextAss_ = null; 
	
	public static void setContextAss(Context ctx) {
		contextAss_ = ctx;
	}
	
	/**
	 * Returns the live main activity when there is one. Otherwise it returns the context last
	 * given to setContextAss, which may still be null.
	 */
	public static Context getContext() {
		if (_mainInstance != null) {
			return _mainInstance;
		} else {
			return contextAss_;
		}
	}

	/**
	 * Set in onCreate once the permission gate passes, and again on every onResume; cleared in
	 * onDestroy. Several methods compare this object against it to tell whether they run on the
	 * current main screen or on an older copy.
	 */
	private static NeMoimActivity _mainInstance = null;
	/**
	 * Static configuration singleton assigned in initConfigure. onResume tests it for null because
	 * onCreate skips initConfigure while the phone-state permission is missing.
	 */
	private static NMConfiguration _moimConfig;

	public static final String INTENT_MAININFO_KEY = "_mainInfo";

	public static NeMoimActivity getInstance() {
		return _mainInstance;
	}

	public static final String INTENT_BOOT_KEY = "_boot";
	
	public static final boolean USE_POLL = false;

	/**
	 * Launch reason taken from the INTENT_BOOT_KEY extra. Handlers set it to null (onNewIntent
	 * uses "DONOTWORK" for chat) after acting on it, so later lifecycle steps do not repeat the
	 * action.
	 */
	private String mBootParam;            
	
	//============== 탭관련 정보 시작	
	public static final int TAB_RECENT = 0;
	/**
	 * TAB_RECENT through TAB_FRNDS (0 to 4) match the order in which initUINService adds the five
	 * tabs, so they also serve as TabHost indices. The constants from 5 upward are used only as
	 * badge slot indices for _updateCount and BadgeTabManager.
	 */
	public static final int TAB_MOIM   = 1;
	public static final int TAB_WIFI   = 2;
	public static final int TAB_CHAT   = 3;
	public static final int TAB_FRNDS  = 4;
	public static final int TAB_SF_UP  = 5;
	public static final int TAB_SF_DOWN= 6;
	public static final int TAB_FRNDS_REQ = 7;
	public static final int TAB_MOIM_PENDING = 8;
	public static final int TAB_FRNDS_REQ_BYME = 9;
	
	public static final int TAB_SETTING= 10;
	/**
	 * Sizes _updateCount. Every TAB_ constant passed to updateBadgeInfo must stay below this
	 * value, or the counter update runs past the end of the array.
	 */
	public static final int TAB_COUNT = 11;
	//============== 탭관련 정보 끝
	
	private UiLifecycleHelper lifecycleHelper;
    
	@Override
	public void onCreate(Bundle savedInstanceState) {
		setTheme(R.style.custom_titlebar); // super.onCreate 전에 설정해야 함
		// Window features must be requested before any content view is set. That is why the custom
		// title is requested ahead of super.onCreate and setContentView.
		Window win = getWindow();
		win.requestFeature(Window.FEATURE_CUSTOM_TITLE);

		super.onCreate(savedInstanceState);

		// Without READ_PHONE_STATE the screen is not built at all. The request below uses code
		// 10000, and onRequestPermissionsResult restarts the app once the permission is granted.
		boolean bREAD_PHONE_STATE = AppPermissionUtil.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE);
		boolean bGET_ACCOUNTS = AppPermissionUtil.checkSelfPermission(this, Manifest.permission.GET_ACCOUNTS);
		
		if (!bREAD_PHONE_STATE && !_isReqAppPermissionReadPhoneState) {	// 전화 상태 권한이 없을 때 한 번만 요청
			if (!bGET_ACCOUNTS) {
				// GET_ACCOUNTS is added to the same request when it is also missing. Both
				// permissions share request code 10000, and only the phone-state result decides
				// the restart in onRequestPermissionsResult.
				AppPermissionUtil.requestPermission(this, null, new String[]{Manifest.permission.READ_PHONE_STATE, Manifest.permission.GET_ACCOUNTS}, 10000);
			} else {
				AppPermissionUtil.requestPermission(this, null, new String[]{Manifest.permission.READ_PHONE_STATE}, 10000);
			}
			_isReqAppPermissionReadPhoneState = true;
		} else {
			// PRS command 490 goes to MoimReceiver before any boot routing. setClass addresses the
			// receiver explicitly, so the action string alone does not pick the target.
			Intent itfw = new Intent(getString(R.string.BCMSG_PRS_ACTION));
			itfw.setClass(NeMoimActivity.this, MoimReceiver.class);
			itfw.putExtra("_PRS_CMD_", 490);
			sendBroadcast(itfw);
			
			Intent iboot = getIntent();
			String intentAct = iboot.getAction();
			
			// Push chat launch: if a main instance already exists, this new copy starts the chat
			// from that instance and finishes itself, leaving one main screen. Otherwise it
			// launches the chat and goes on building itself underneath.
			mBootParam = iboot.getStringExtra(INTENT_BOOT_KEY);
			if (mBootParam != null) {
				if (mBootParam.equals("C2DM2CHAT")) {
					// 푸시로 부터.
					_chatRoomNum = getIntent().getStringExtra("roomNum");
					Intent it = new Intent(this, ChatViewActivity.class);
					it.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
					// The string roomNum extra is forwarded when present. Otherwise the numeric
					// roomID extra (default -1) is passed instead.
					if (_chatRoomNum != null && _chatRoomNum.length() >= 0) {
						it.putExtra("roomNum", _chatRoomNum);
					} else {
						long roomID = getIntent().getLongExtra("roomID", -1);
						it.putExtra("roomID", roomID);
					}
					if (NeMoimActivity.getInstance() != null) {
						NeMoimActivity.getInstance().startActivity(it);
						finish();
						return;
					} else {
						this.startActivity(it);
					}
					// Removing the extra and nulling mBootParam stops the onNewIntent replay at
					// the end of onCreate and the C2DM2CHAT branch of onResume from opening the
					// room a second time.
					iboot.removeExtra(INTENT_BOOT_KEY);
					mBootParam = null;
				} else if(mBootParam.equals("C2DM2BOARD")) {
					_goBoardGPK = getIntent().getStringExtra("gpk");
					_goBoardUOPK = getIntent().getStringExtra("uopk");
					_goBoardBNO = getIntent().getStringExtra("bno");
					_goBoardType = getIntent().getStringExtra("type");
					
					Intent it = new Intent(this, BoardListViewLmActivity.class);
					it.addFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
					if (_goBoardType != null && _goBoardType.equals("2")) {
						it.putExtra("_execMode", NearbigDef.EXEC_BOARDLIST_SYMPATHY);
					} else {
						it.putExtra("_execMode", NearbigDef.EXEC_BOARDLIST_REPLY);
					}
					it.putExtra("notiBNO", _goBoardBNO);
					if (NeMoimActivity.getInstance() != null) {
						
						bInitUI = true;
						this.startActivity(it);
					} else {
						this.startActivity(it);
					}
					mBootParam = null;
				} else if (mBootParam.equals("SHOWTAB")) {
					_showTabMain = getIntent().getIntExtra("SHOWTAB_MAIN", 0);
					_showTabSub = getIntent().getIntExtra("SHOWTAB_SUB", 0);
				}

			}

			// Resets the adapter's member name and phone caches, passing -1, before any list on
			// the new screen reads from them.
			MoimDBAdapter.getInstance(this).resetNameCache(-1);
			MoimDBAdapter.getInstance(this).resetPhoneCache(-1);

			// setFeatureInt for the custom title has to come after setContentView. titlebar_main
			// supplies the title, search, wifi and slide-menu views looked up later.
			setContentView(R.layout.main);
			win.setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.titlebar_main);

			// Published before initBannerConf and initConfigure so that code reached from them
			// through getInstance() or getContext() already sees this activity.
			_mainInstance = this;

			initBannerConf();

			// The banner strip starts hidden; bannerNotifyRun makes it visible when BannerManager
			// reports a transfer.
			View bv = findViewById(R.id.layout_fbanner);
			if (bv != null) {
				bv.setVisibility(View.INVISIBLE);
			}

			// initConfigure assigns _moimConfig, which the orientation code right below reads, so
			// this call must stay ahead of it.
			initConfigure();

			// Screen mode 1 locks portrait, 2 locks landscape, and any other value lets the sensor
			// decide.
			if (_moimConfig.getScreenMode() == 1) {
				this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			} else if (_moimConfig.getScreenMode() == 2) {
				this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			} else {
				this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
			}

			// ChatDataManager instance 생성
			ChatDataManager.getInstance(this);

			// Builds the tabs. It also reads mBootParam, so any C2DM2BOARD, C2DM2MOIM or SHOWTAB
			// routing still pending at this point is applied here.
			initUINService();

			// Registered dynamically because screen on/off broadcasts are delivered only to
			// receivers registered at runtime. The matching unregister is in onDestroy.
			_ScreenOnOff = new ScreenReceiver();
			IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
			filter.addAction(Intent.ACTION_SCREEN_ON);
			this.registerReceiver(_ScreenOnOff, filter);

			// A positive UOPK is how this code recognises a logged-in user. With zero or a
			// negative value, none of the three requests below is sent.
			if (_moimConfig.getUOPK() > 0) {
				// 채팅, p2p 로그인 및 주소록 확인 요청.
				Intent it = new Intent(NeMoimActivity.this.getString(R.string.BCMSG_CHAT_LOGIN));
				it.setClass(NeMoimActivity.this, MoimReceiver.class);
				sendBroadcast(it);

				
				Intent it1 = new Intent(NeMoimActivity.this.getString(R.string.BCMSG_P2PLOGIN));
				it1.setClass(NeMoimActivity.this, MoimReceiver.class);
				sendBroadcast(it1);
				
				Intent it2 = new Intent(NeMoimActivity.this.getString(R.string.BCMSG_CheckAddrbook));
				it2.setClass(NeMoimActivity.this, MoimReceiver.class);
				sendBroadcast(it2);
			}

			// All three methods look up views from the layout and title set above, so they must
			// run after setContentView.
			resetSlidingMenuButton();
			resetSearchButton();
			resetWifiButton();

			TextView tvTitle = (TextView) findViewById(R.id.titlebarTitleTxt);
			tvTitle.setOnClickListener(this);
			
			
			_moimConfig.checkStoredDirInternal();

			// The launch intent is replayed through onNewIntent when a boot key is still set or
			// when the app was opened from a Facebook application link. This way both kinds of
			// launch share one dispatcher.
			if (mBootParam != null) {
				onNewIntent(getIntent());
			} else if (intentAct != null && getIntent().getData() != null && intentAct.startsWith("com.facebook.application")) {
				onNewIntent(getIntent());
			}

			if (NMConfiguration.getInstance(this).getUOPK() > 0) {
				// Any stored first-work step below 12 re-sends the first-work broadcast with
				// command "_2". onDialogButtonClick resets this property to 1 when the user
				// chooses a full data reload.
				int _firstWorkJobStep = PropertyUtil.getInstance(this).getPropertyInt("firstWorkJob", 0);
				if (_firstWorkJobStep < 12) {
					Intent itfw2 = new Intent(getString(R.string.BCMSG_FIRSTWORK));
					itfw2.setClass(NeMoimActivity.this, MoimReceiver.class);
					itfw2.putExtra("fwcommand", "_2");
					sendBroadcast(itfw2);
				}

				RSATools.checkSecurKey(NeMoimActivity.this, false, null);
				// 비밀키가 없는 비밀 모임의 보안키 요청
				Cursor c;
				// Finds accepted secret groups that have no stored key. The LEFT OUTER JOIN keeps
				// groups with no MoimSecKeys row, ifnull turns the missing version into -1, and
				// the null-key filter keeps only keyless rows. Each gpk is then requested with
				// that version as text; for example, a group that never had a key row is requested
				// with "-1".
				try {
					StringBuilder sb = new StringBuilder();
					sb.append("SELECT m.").append("gpk");
					sb.append(" , ifnull(msk.").append("secretKeyVer").append(",-1) ");
					sb.append(" , msk.").append("secretKey");
					sb.append(" FROM ").append("Moim").append(" m ");
					sb.append(" LEFT OUTER JOIN ").append("MoimSecKeys").append(" msk ");
					sb.append(" ON msk.").append("moimID").append(" = m.").append("_id");
					sb.append(" WHERE m.").append("status").append("=").append(MoimDBAdapter.MoimColumns.STATUS_ACCEPTED);
					sb.append(" AND m.").append("isSecret").append("= 'Y'");
					sb.append(" AND msk.").append("secretKey").append(" is null ");
					sb.append(" ORDER BY m.").append("_id").append(" ");

					c = MoimDBAdapter.getInstance(this).queryAnyTable(sb.toString(), null);

					if (c.getCount() > 0) {
						String pubKey = PropertyUtil.getInstance(this).getProperty("sec.pubkey");
						String pubKeyExpire = String.valueOf(PropertyUtil.getInstance(this).getPropertyLong("sec.expire", 0L));
	
						c.moveToFirst();
						while ( !c.isAfterLast() ) { 
							String strGpk = c.getString(0);
							MoimTools.requestMoimSecureKey(this, strGpk, String.valueOf(c.getLong(1)), true);
							c.moveToNext();
						}
					}
					c.close();
				} catch (Exception e) {
					e.printStackTrace();
					Log.e(TAG, e.toString());
				}

				// One-shot upload marked by sec.firstup == 1. Distinct member uopks with status 1
				// are joined with a trailing '%' each (for example 12 and 34 give "12%34%") and
				// queued as Jiin request 61 with PI1 "0". The flag is reset to 0 even when no
				// member matched.
				int firstUp = PropertyUtil.getInstance(this).getPropertyInt("sec.firstup", 0);
				if (firstUp == 1) {
					StringBuilder sb = new StringBuilder();
					sb.append("SELECT DISTINCT ").append("uopk").append(" FROM ");
					sb.append("Members").append(" WHERE ");
					sb.append("status").append("=1");
					c = MoimDBAdapter.getInstance(this).queryAnyTable(sb.toString(), null);
					long un = 0L;
					StringBuilder sb1 = new StringBuilder();
					
					if (c.getCount() > 0) {
						c.moveToFirst();
						while ( !c.isAfterLast() ) { 
							un = c.getLong(0);
							sb1.append(""+un).append("%");
							c.moveToNext();
						}
					}
					c.close();
					
					if (sb1.length() > 0) { 
						JiinRequest req = JiinProtocolHelper.getRequest(61, true);
						req.setParam("PS1", sb1.toString());
						req.setParam("PI1", "0");
						String jobdata = req.toParamString();
						MoimDBAdapter.getInstance(this).addJob(61, 4, 2, jobdata);
					}
					PropertyUtil.getInstance(this).setPropertyInt("sec.firstup", 0);
				}
			}
		}
	}

	/**
	 * Full-screen ad objects created lazily by initAdInterstitial; onDestroy drops both
	 * references.
	 */
	AdInterstitial mAdInterstitial = null;
	InterstitialAd mAdmobInterstitial = null;
	
	/**
	 * Keeps this instance from showing the phone-state request more than once. It goes back to
	 * false only after the permission has been granted in onRequestPermissionsResult.
	 */
	private boolean _isReqAppPermissionReadPhoneState = false;
	
	/**
	 * Loads a new AdMob banner only while the view is not already shown. bannerNotifyRun calls
	 * this every time the banner strip is made visible.
	 */
	public void requestAdView() {
		if (adMob != null) {
			if ( !adMob.isShown()) {
				adMob.loadAd(NMConfiguration.ADMOB_REQUEST);
			}
		}
	}
	
	/**
	 * A country code of "KR" (compared case-insensitively) uses the AdInterstitial SDK with
	 * caching; every other country uses the AdMob interstitial, which is shown as soon as it
	 * finishes loading. Each object is created at most once while its field is non-null.
	 */
	public void initAdInterstitial() {
		if("KR".equalsIgnoreCase(NMConfiguration.getInstance(this).getScountryCode())){
			if (mAdInterstitial == null) {
				mAdInterstitial = new AdInterstitial(this);
				mAdInterstitial.setClientId("YOUR_ADAM_CLIENT_ID");
				mAdInterstitial.setAdCache(true); // 전면 광고를 미리 캐시한다.
				mAdInterstitial.loadAd();
			}
		} else {
			if (mAdmobInterstitial == null) {
				mAdmobInterstitial = new InterstitialAd(this);
				mAdmobInterstitial.setAdUnitId("YOUR_ADMOB_AD_UNIT_ID");
				mAdmobInterstitial.loadAd(NMConfiguration.ADMOB_REQUEST);
				mAdmobInterstitial.setAdListener(new AdListener() {
					@Override
					public void onAdLoaded() {
						Log.i("mAdmobInterstitial", "광고가 로딩되었습니다.");
						if(mAdmobInterstitial != null) {
							mAdmobInterstitial.show();	// 전면 광고를 화면에 노출한다.
						}
					}
				});
			}
		}
	}
	
	/**
	 * Central dispatcher for launch reasons. Facebook app-request links are resolved first; then
	 * the boot key picks the chat, board, tab, group, post or invitation flow. With no boot key
	 * the tabs are built or reset to the first one; with any boot key the popup banner is closed
	 * and six badge slots are refreshed at the end.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		
		String intentAct = intent.getAction();
		
		// request_ids may hold a comma-separated list, and the last id is used; for example
		// "111,222" resolves 222. requestFacebook later feeds the decoded boot values back into
		// this same method.
		if (intentAct != null && intent.getData() != null && intentAct.startsWith("com.facebook.application")) {
			String requestIdParam = intent.getData().getQueryParameter("request_ids");
			if (requestIdParam != null) {
				String[] array = requestIdParam.split(",");
				if (array != null) {
					String requestId = array[array.length - 1];
					getFacebookRequestData(intent.getExtras(), requestId);
				}
			}
		}
		
		// setIntent lets later getIntent() calls in onResume, initUINService and the tab content
		// see this intent's extras.
		setIntent(intent);
		
		String bootParam = intent.getStringExtra(NeMoimActivity.INTENT_BOOT_KEY);
		String bootParamP2 = intent.getStringExtra("p2");
		
		mBootParam = bootParam;
		if (mBootParam != null) {
			// After the chat opens, mBootParam becomes "DONOTWORK". That value matches none of the
			// branches below, so only the banner close and badge refresh run, and onResume's
			// C2DM2CHAT branch does not reopen the room.
			if ( mBootParam != null && mBootParam.equals("C2DM2CHAT")) {
				// 푸시로 부터.
				_chatRoomNum = intent.getStringExtra("roomNum");
				Intent it = new Intent(this, ChatViewActivity.class);
				it.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				if (_chatRoomNum != null && _chatRoomNum.length() >= 0) {
					it.putExtra("roomNum", _chatRoomNum);
				} else {
					long roomID = intent.getLongExtra("roomID", -1);
					it.putExtra("roomID", roomID);
				}
				this.startActivity(it);
				mBootParam = "DONOTWORK";
			} else if (mBootParam != null && mBootParam.equals("C2DM2BOARD")) {
				_goBoardGPK = intent.getStringExtra("gpk");
				_goBoardUOPK = intent.getStringExtra("uopk");
				_goBoardBNO = intent.getStringExtra("bno");
				_goBoardType = intent.getStringExtra("type");

				Intent it = new Intent(this, BoardListViewLmActivity.class);
				it.addFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
				if (_goBoardType != null && _goBoardType.equals("2")) {
					it.putExtra("_execMode", NearbigDef.EXEC_BOARDLIST_SYMPATHY);
				} else {
					it.putExtra("_execMode", NearbigDef.EXEC_BOARDLIST_REPLY);
				}
				it.putExtra("notiBNO", _goBoardBNO);
				this.startActivity(it);
			} else if (mBootParam != null && mBootParam.equals("SHOWTAB")) {
				_showTabMain = intent.getIntExtra("SHOWTAB_MAIN", 0);
				_showTabSub = intent.getIntExtra("SHOWTAB_SUB", 0);
			}
		}
		// The extras are removed so that a later replay of getIntent() does not repeat the action.
		// mBootParam keeps the value for the rest of this call.
		intent.removeExtra(INTENT_BOOT_KEY);
		intent.removeExtra("p2");

		// With no boot key, the tabs are built the first time; after that, this only returns to
		// the first tab.
		if (mBootParam == null) {
			if (!bInitUI) {
				initUINService();
			} else {
				m_tabHost.setCurrentTab(0);
				m_tabHost.getTabWidget().setCurrentTab(0);
			}
		} else {
			// Dismisses the banner popup so it does not cover whatever screen the boot action
			// opens.
			closePopviewBanner();

			// "_firstboot_after_authok_" builds the tabs, while "_init_alldata_" only returns to
			// tab 0. Both then send first-work command "_1".
			if (mBootParam.equals("_firstboot_after_authok_") || mBootParam.equals("_init_alldata_")) {
				if (mBootParam.equals("_init_alldata_")) {
					m_tabHost.setCurrentTab(0);
				} else {
					initUINService();
				}
				Intent itfw = new Intent(getString(R.string.BCMSG_FIRSTWORK));
				itfw.setClass(NeMoimActivity.this, MoimReceiver.class);
				itfw.putExtra("fwcommand", "_1");
				this.sendBroadcast(itfw);
			} else if (mBootParam.equals("_init_moimNjiin_data_") || mBootParam.equals("_firstboot_after_authok_req_data_")) {
				m_tabHost.setCurrentTab(0);

				if (BoardListViewLmFragment.getInstance() != null) {
					BoardListViewLmFragment.getInstance().refreshUI(4, "500");
				}
			} else if (mBootParam.equals("KILL_ACT")) {
				close();
			} else if (mBootParam.equals("_updateMoimList") || mBootParam.equals("_createdMoimAfterAddMember")) {

			} else if (mBootParam.equals("_passworkcheck_OK")) {
				bCheckLock = true;
				initUINService();
			} else if (mBootParam.equals("C2DM2BOARD")) {
				if (!_goBoardGPK.equals("-2")) {
					intent.putExtra("moimInfo", MoimDataManager.getInstance(this).getMoimInfo(_goBoardGPK));
				} else {
					long uopk = 0L;
					try {
						uopk = Long.parseLong(_goBoardUOPK);
					} catch (Exception e) {

					}
					intent.putExtra("ownerUopk", uopk);

					if (uopk == NMConfiguration.getInstance(this).getUOPK()) {
						intent.putExtra("ownerName", NMConfiguration.getInstance(this).getUserName());
					} else {
						intent.putExtra("ownerName", MoimDBAdapter.getInstance(this).getMemberName(_goBoardUOPK));
					}
				}
				intent.putExtra("notiType", _goBoardType);
				intent.putExtra("notiBNO", _goBoardBNO);

				if (!this.equals(NeMoimActivity.getInstance())) {
					m_tabHost.setCurrentTab(0);
					m_tabHost.getTabWidget().setCurrentTab(0);
				}
			} else if (mBootParam.equals("group")) {
				boolean isJoinGroup = false;
				MoimInfo _moimInfo = null;
				String requestParam1 = null;
				String requestParam2 = null;

				try {
					String decParam;
					AESCryptS aes = new AESCryptS("YOUR_AES_KEY_16B");
					aes.init("AES/ECB/PKCS5Padding", Cipher.DECRYPT_MODE);
					decParam = aes.decodeString(bootParamP2);

					String[] arrDecParam = StringUtil.splitKeepingEmpty(decParam, ";");
					if (arrDecParam != null && arrDecParam.length > 1) {
						requestParam1 = arrDecParam[0];
						requestParam2 = arrDecParam[1];

						// Both fields must parse as longs. A NumberFormatException leaves
						// isJoinGroup false, which sends the user to the invitations screen.
						long paramGpk = Long.parseLong(requestParam1);
						long requestTime = Long.parseLong(requestParam2);

						_moimInfo = MoimDataManager.getInstance(NeMoimActivity.getContext()).getMoimInfo(arrDecParam[0]);
						if(_moimInfo.getStatus() == MoimDBAdapter.MoimColumns.STATUS_ACCEPTED) {
							isJoinGroup = true;
						}

					}
				} catch (Exception e) {
				}

				// _isPopup and CLEAR_TOP are the same extras the side menu's board rows use when
				// they open BoardListViewLmActivity.
				if(isJoinGroup) {
					Intent it = new Intent(this, BoardListViewLmActivity.class);
					it.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					it.putExtra("_isPopup", true);
					it.putExtra("moimInfo", _moimInfo);
					startActivity(it);
					
				} else {
					//가입하도록 유도한다.

					Intent it = new Intent(this, AddrbookSelectActivity.class);
					it.putExtra("_execMode", NearbigDef.EXEC_ADDRS_TABMOIMRECV);
					it.addFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
					startActivity(it);
					slide_me.closeLeftSide();
					PropertyUtil.getInstance(this).setPropertyInt("rc.reqmoims", 1);
					updateBadgeInfo(TAB_MOIM);
				}				
			} else if (mBootParam.equals("boardView")) {
					String decParam = null;

					try {
						AESCryptS aes = new AESCryptS("YOUR_AES_KEY_16B");
						aes.init("AES/ECB/PKCS5Padding", Cipher.DECRYPT_MODE);
						decParam = aes.decodeString(bootParamP2);
					} catch (Exception e) {
						decParam = null;
					}

					long bno = Long.parseLong(decParam);
					
					Intent it = new Intent(this, BoardListViewLmActivity.class);
					it.addFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
					it.putExtra("_execMode", NearbigDef.EXEC_BOARDLIST_REPLY);
					it.putExtra("notiBNO", String.valueOf(bno));
					startActivity(it);
			} else if (mBootParam.equals("friendRequestSns")) {
				try {
					String decParam;
					AESCryptS aes = new AESCryptS("YOUR_AES_KEY_16B");
					aes.init("AES/ECB/PKCS5Padding", Cipher.DECRYPT_MODE);
					decParam = aes.decodeString(bootParamP2);

					String[] arrDecParam = StringUtil.splitKeepingEmpty(decParam, ";");
					if (arrDecParam != null && arrDecParam.length > 1) {
						_snsReqFriendUopk = Long.parseLong(arrDecParam[0]);
						long reqTime = Long.parseLong(arrDecParam[1]);
						
						if (_snsReqFriendUopk > 0 && _snsReqFriendUopk != NMConfiguration.getInstance(this).getUOPK()) {
							BaseMember reqBaseMember = new BaseMember("", "");
							long reqMemberId = MoimDBAdapter.getInstance(this).getMemberID(_snsReqFriendUopk, reqBaseMember);
							if (reqMemberId != -1 && reqBaseMember.getFrndStatus() == 9) { 
								// 이미 친구다..
								String tempMsg = String.format(getString(R.string.msg_frnds_alreday), reqBaseMember.getName());
								showCustomDialog(DIALOG_ID_ACCEPT_FRIEND_SUCESS, tempMsg);
								
								_snsReqFriendUopk = -1;
							} else {
								// For example, an invitation sent 100000 seconds ago opens the
								// request dialog, while one sent 700000 seconds ago shows the
								// expired message instead.
								if ( ( (System.currentTimeMillis()/1000) - reqTime) < 60 * 60 * 24 * 7 ) {
									// "true" marks this as the first attempt. If the member is
									// unknown locally, showCustomDialog then asks the server for
									// member info; updateUI calls again with "false", so a second
									// miss drops the request instead of looping.
									showCustomDialog(DIALOG_ID_REQ_FRIEND, "true");
								} else {
									showCustomDialog(DIALOG_ID_ACCEPT_FRIEND_EXPIRED, getString(R.string.msg_frnds_sns_request_expire_time));
								}
							}
						}
					}
				} catch(Exception e) {
					
				}
			} else if (mBootParam.equals("groupRequestSns")) {
				boolean isJoinGroup = false;
				try {
					String decParam;
					AESCryptS aes = new AESCryptS("YOUR_AES_KEY_16B");
					aes.init("AES/ECB/PKCS5Padding", Cipher.DECRYPT_MODE);
					decParam = aes.decodeString(bootParamP2);

					String[] arrDecParam = StringUtil.splitKeepingEmpty(decParam, ";");
					if (arrDecParam != null && arrDecParam.length > 1) {
						_snsReqGroupGpk = Long.parseLong(arrDecParam[0]);
						long reqTime = Long.parseLong(arrDecParam[1]);

						
						MoimInfo _moimInfo = MoimDataManager.getInstance(NeMoimActivity.getContext()).getMoimInfo(arrDecParam[0]);
						
						if(_moimInfo != null) {
							if(_moimInfo.getStatus() == MoimDBAdapter.MoimColumns.STATUS_ACCEPTED) {
								isJoinGroup = true;
							}
						}

						if(isJoinGroup) {
							_snsReqGroupGpk = -1;


							Intent it = new Intent(this, BoardListViewLmActivity.class);
							it.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							it.putExtra("_isPopup", true);
							it.putExtra("moimInfo", _moimInfo);
							startActivity(it);
						} else {
							if ( ( (System.currentTimeMillis()/1000) - reqTime) < 60 * 60 * 24 * 7 ) {
								if( _moimInfo != null) {
									_snsReqGroupMoimInfo = _moimInfo;
									String tempMsg = String.format(getString(R.string.msg_board_group_askaccept), _moimInfo.getTitle());
									showCustomDialog(DIALOG_ID_REQ_GROUP, tempMsg);
								} else {
									// 로컬에 없는 모임이면 서버에서 정보를 받아온다.
									if (Build.VERSION.SDK_INT >= 11) {
										// From API 11 the task runs on the thread pool executor,
										// so it does not wait behind other AsyncTasks; older
										// systems use plain execute.
										new DoMoimNetWorker(this, this, false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
												Integer.toString(MoimRequest.IMODE_MOIM_GET_MOIMINFO), String.valueOf(_snsReqGroupGpk), "0");
									} else {
										new DoMoimNetWorker(this, this, false).execute(Integer.toString(MoimRequest.IMODE_MOIM_GET_MOIMINFO), String.valueOf(_snsReqGroupGpk), "0");
									}
								}
							} else {
								showCustomDialog(DIALOG_ID_ACCEPT_GROUP_EXPIRED, getString(R.string.groupExpReq));

								_snsReqGroupGpk = -1;
							}
						}
					}
				} catch(Exception e) {
					
				} 
			}
			
			// Each call also increments the slot's counter, so after any boot action these six
			// slots take part in later refreshes.
			updateBadgeInfo(TAB_SF_UP);
			updateBadgeInfo(TAB_SF_DOWN);
			updateBadgeInfo(TAB_MOIM);
			updateBadgeInfo(TAB_FRNDS);
			updateBadgeInfo(TAB_CHAT);
			updateBadgeInfo(TAB_SETTING);
		}
	}

	/**
	 * Publishes this object as the main instance and resumes the ad views. Without the phone-state
	 * permission it stops early. Otherwise it syncs the language, routes logged-out users to the
	 * auth screens, handles a pending chat or tab boot key or refreshes the badges, and finally
	 * sends the one-time PRS 401 broadcast.
	 */
	@Override
	protected void onResume() {
		super.onResume();
				
		_mainInstance = this;

		// A configuration marked for forced exit finishes the screen before any other resume work.
		if (_moimConfig != null && _moimConfig.getForceExit()) { 
			NeMoimActivity.this.finish();
		} else {
			if (adView != null) {
				adView.resume();
			}
			if (adMob != null) {
				adMob.resume();
			}
			
			boolean bREAD_PHONE_STATE = AppPermissionUtil.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE);
			// Without the permission nothing below runs. A logged-in user gets at most one request
			// per instance; a logged-out user just returns.
			if(!bREAD_PHONE_STATE && _moimConfig != null && _moimConfig.getUOPK() > 0) {
				if (!_isReqAppPermissionReadPhoneState) {
					AppPermissionUtil.requestPermission(this, null, new String[]{Manifest.permission.READ_PHONE_STATE}, 10000);
					_isReqAppPermissionReadPhoneState = true;
				}
				return;
			} else if(!bREAD_PHONE_STATE) {
				return ;
			}
			
			// Re-attached on every resume so that banner notifications reach the instance now in
			// front.
			BannerManager.getInstance(NeMoimActivity.this).setBannerListener(this);

			if (isNoReload) {
				isNoReload = false;
				return;
			}

			// The current locale's language is upper-cased, for example "ko" becomes "KO". When it
			// differs from the stored code, the new code is saved, request 17 carrying it under
			// key 67 is queued, and the chat emoticons are reloaded.
			Locale l = NeMoimActivity.this.getResources().getConfiguration().locale;

			String newSL = l.getLanguage().toUpperCase();

			System.err.println(">>>>Lang Change to:" + newSL + " old:" + NMConfiguration.getInstance(NeMoimActivity.this).getSlanguageCode());

			if (!NMConfiguration.getInstance(NeMoimActivity.this).getSlanguageCode().equals(newSL)) {
				// 서버에 변경 언어 보내기.
				NMConfiguration.getInstance(NeMoimActivity.this).setSlanguageCode(newSL);
				NMConfiguration.getInstance(NeMoimActivity.this).save();

				MoimRequest req = MoimProtocolHelper.getRequest(17, true);
				req.setParam(MoimRequest.getKey(67), newSL);
				String jobdata = req.toParamString();
				MoimDBAdapter.getInstance(NeMoimActivity.this).addJob(17, 1, 4, jobdata);

				if (ChatTools.getInstance(this) != null) {
					// 이모티콘 다시 로딩하기..
					ChatTools.getInstance(this).reloadEmoData();
				}
			}

			// Not logged in: an "AuthLogin" or "AuthLoginOnce" start view opens the login screen,
			// and anything else opens the main auth screen. This screen finishes in both cases, so
			// back navigation does not return to it.
			if (_moimConfig.getUOPK() <= 0) {
				// 로그인 화면으로 이동.
				String authV = PropertyUtil.getInstance(this).getProperty("auth.startView");
				if (authV != null && (authV.equals("AuthLogin") || authV.equals("AuthLoginOnce"))) {
					Intent intentAuth = new Intent(this, AuthLogin.class);
					intentAuth.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(intentAuth);
					finish();
				} else {
					Intent intentAuth = new Intent(this, AuthMain.class);
					intentAuth.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(intentAuth);
					finish();
				}

			} else if (NMConfiguration.getInstance(this).getRegType() == 1 && PropertyUtil.getInstance(this).getPropertyInt("auth.askRegister", 0) == 0) {
				// Registration type 1 with "auth.askRegister" still 0 opens the register prompt;
				// unlike the login branch, this screen stays open underneath.
				Intent i = new Intent(this, AuthAskRegister.class);
				i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(i);
			} else if (mBootParam != null && mBootParam.equals("C2DM2CHAT")) {
				// 푸시로 부터.
				Intent it = new Intent(this, ChatViewActivity.class);
				it.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				// Opens the room stored from the push and clears the key, so the next resume takes
				// the badge branch instead.
				it.putExtra("roomNum", _chatRoomNum);
				this.startActivity(it);
				mBootParam = null;
			} else if (mBootParam != null && mBootParam.equals("SHOWTAB")) {
				NeMoimActivity.this.getIntent().putExtra("SHOWTAB", _showTabSub);

				m_tabHost.setCurrentTab(_showTabMain);
				mBootParam = null;
			} else if (bCheckLock) {
				updateBadgeInfo(TAB_SF_UP);
				updateBadgeInfo(TAB_SF_DOWN);
				updateBadgeInfo(TAB_MOIM);
				updateBadgeInfo(TAB_FRNDS);
				updateBadgeInfo(TAB_CHAT);
				updateBadgeInfo(TAB_SETTING);
				updateBadgeInfo(TAB_FRNDS_REQ_BYME);
			}
			bFirstResume = false;

			// Sent once per instance, and only after a user is logged in, because the flag is
			// cleared before the broadcast.
			if (_moimConfig.getUOPK() > 0 && bFirstPRSData) {
				bFirstPRSData = false;

				Intent it = new Intent(NeMoimActivity.this.getString(R.string.BCMSG_PRS_ACTION));
				it.setClass(NeMoimActivity.this, MoimReceiver.class);
				it.putExtra("_PRS_CMD_", 401);
				sendBroadcast(it);   
			}
		}
	}

	@Override
	public void onPause() {
		// The ad views are paused before super.onPause, mirroring the resume calls in onResume.
		if (adView != null) {
			adView.pause();
		}
		if (adMob != null) {
			adMob.pause();
		}

		super.onPause();
	}

	/**
	 * Closes any open chat view. Shared state is released only when this object is the registered
	 * main instance: pending key requests, lock state, the refresh listener, the screen receiver,
	 * the static instance, the ads and the Google Drive account. An older copy just calls super,
	 * so it does not tear down state owned by the newer instance.
	 */
	@Override
	protected void onDestroy() {
		if (ChatViewActivity.getInstance() != null) {
			ChatViewActivity.getInstance().finish();
		}
		if (!this.equals(NeMoimActivity.getInstance())) {
			super.onDestroy();
		} else {
			ChatDataManager.getInstance(this)._secureKeyRequested.clear();
			
			NMConfiguration.getInstance(this).setLockCheckReset();

			NMConfiguration.getInstance(this).setRefreshListener(null);
			unregisterReceiver(_ScreenOnOff);
			_mainInstance = null;

			if (mAdInterstitial != null) {
				mAdInterstitial = null;
			}
			if (mAdmobInterstitial != null) {
				mAdmobInterstitial = null;
			}
			if (adView != null) {
				// Each ad view is detached from the llBanner container before it is destroyed and
				// its field nulled.
				LinearLayout relativeLayout = (LinearLayout) NeMoimActivity.this.findViewById(R.id.llBanner);
				relativeLayout.removeView(adView);
				adView.destroy();
				adView = null;
			}
			if (adMob != null) {
				LinearLayout relativeLayout = (LinearLayout) NeMoimActivity.this.findViewById(R.id.llBanner);
				relativeLayout.removeView(adMob);
				adMob.destroy();
				adMob = null;
			}
			
			GoogleDriveTools.getInstance(this).resetAccount();
			super.onDestroy();
		}
	}

	/**
	 * Group id from a board push. "-2" selects the owner-based branch in onNewIntent and
	 * initUINService instead of a group lookup.
	 */
	private String _goBoardGPK;

	/**
	 * Owner uopk from a board push, kept as text and parsed with a fallback of 0 where it is
	 * needed.
	 */
	private String _goBoardUOPK;

	/**
	 * Post number from a board push, forwarded as "notiBNO" to the board list and to the tab
	 * content.
	 */
	private String _goBoardBNO;
	
	/**
	 * Notification type from a board push. "2" chooses the sympathy mode and "92" the GPS friend
	 * search in initUINService.
	 */
	private String _goBoardType;

	/**
	 * Forwards the result to the Facebook session helper first. Request codes above 1000, such as
	 * 1004 from BoardWriteActivity, are ignored here, and only RESULT_OK is handled. Code 6 with
	 * action 5 opens the profile settings through a lock check. Picked local files go to a new
	 * board post; picked cloud items become virtual attachments in a new post.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// facebook
		if (lifecycleHelper != null) {
			lifecycleHelper.onActivityResult(requestCode, resultCode, data);
		}

		if (requestCode > 1000) {
			return;
		} else if (resultCode == RESULT_OK) {
			if (requestCode == 6) {
				if (data.getIntExtra("action", 0) == 5) {
					// The side menu's profile button fakes exactly this result, with code 6,
					// resultCode -1 (RESULT_OK) and action 5, to reach the lock-checked settings
					// screen.
					NMConfiguration.getInstance(NeMoimActivity.this).checkLock(NeMoimActivity.this, null,"com.melrenia.nearbig.setting.SettingProfileActivity", -1, false);
				}
			} else if (requestCode == SHARE_NEWFILE_STEP1) { // 새로운 파일 공유가 전달되었음.
				ArrayList<String> sfileList = data.getStringArrayListExtra("com.syravio.androidfilebrowser.filePathRet");
				// With a non-empty file list the board writer opens with action 1; an empty list
				// does nothing.
				if (sfileList.size() > 0) {
					Intent i = new Intent(this, BoardWriteActivity.class);
					i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
					i.putExtra("_execMode", NearbigDef.EXEC_BOARDWRITE_NEW);
					i.putExtra("action", 1);
					i.putExtra("_selectedFiles", sfileList);
					startActivityForResult(i, SHARE_NEWFILE_STEP2);
				}
			} else if (requestCode == MYDIR_SELECT) {
				if (data.hasExtra("_cloudFileItem")) {

					Intent i = new Intent(this, BoardWriteActivity.class);
					i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
					i.putExtras(data.getExtras());
					i.putExtra("_execMode", NearbigDef.EXEC_BOARDWRITE_NEW);
					i.putExtra("action", 2); // 가상파일 추가..
					// When the board fragment exists, the writer is started from it so the
					// fragment's onActivityResult receives request 1004; otherwise this activity
					// starts it and ignores the result.
					if (BoardListViewLmFragment.getInstance() != null) {
						BoardListViewLmFragment.getInstance().startActivityForResult(i, 1004);
					} else {
						startActivityForResult(i, 1004);
					}
				}

			} else if (requestCode == NeMoimActivity.CLOUD_DIRECT_SELECT) {
				
				Intent i = new Intent(this, BoardWriteActivity.class);
				i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				i.putExtras(data.getExtras());
				i.putExtra("_execMode", NearbigDef.EXEC_BOARDWRITE_NEW);
				i.putExtra("action", 2); // 가상파일 추가..
				if (BoardListViewLmFragment.getInstance() != null) {
					BoardListViewLmFragment.getInstance().startActivityForResult(i, 1004);
				} else {
					startActivityForResult(i, 1004);
				}
			}
		}
	}

	/**
	 * Finishes the activity and then stops the app. Below API 8 restartPackage is called at once.
	 * Otherwise a thread named "Process Killer" keeps scanning the running processes and calls
	 * restartPackage once this app's process reaches background importance or lower; the loop ends
	 * only when the process itself goes away.
	 */
	private void close() {
		finish();

		if (Build.VERSION.SDK_INT < 8) { // process 종료시키기
			ActivityManager actMng = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
			actMng.restartPackage(this.getPackageName());
		} else {
			new Thread(new Runnable() {
				@Override
				public void run() {
					ActivityManager actMng = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
					String strProcessName = getApplicationInfo().processName;

					while (true) {
						List<RunningAppProcessInfo> list = actMng.getRunningAppProcesses();
						Iterator<RunningAppProcessInfo> it = list.iterator();
						while (it.hasNext()) {
							RunningAppProcessInfo rap = it.next();
							if (rap.processName.equals(strProcessName)) {
								// A larger importance value means a less important process, so
								// ">=" matches the background level and anything below it.
								if (rap.importance >= RunningAppProcessInfo.IMPORTANCE_BACKGROUND) {
									actMng.restartPackage(getPackageName());
								}
								Thread.yield();
								break;
							}
						}
					}
				}
			}, "Process Killer").start();
		}
	}

	/**
	 * Assigns _moimConfig and registers for GCM push when no device token is stored. A
	 * registration id already present is unregistered first, so a fresh one is always requested;
	 * an empty id is simply registered. The popup notification list is cleared on every call.
	 */
	public void initConfigure() {
		// 기본 변수 셋팅.
		_moimConfig = NMConfiguration.getInstance(NeMoimActivity.this);

		// GCM 등록
		if (_moimConfig.getDeviceToken() == null) {
			String SENDER_ID = "YOUR_GCM_SENDER_ID";

			String id = "";
			Log.d("GCM", "click btnRegist:" + SENDER_ID);
			// These library checks throw if the device or the manifest cannot use GCM, and nothing
			// here catches that exception.
			GCMRegistrar.checkDevice(this.getApplicationContext());
			GCMRegistrar.checkManifest(this.getApplicationContext());
			id = GCMRegistrar.getRegistrationId(this.getApplicationContext());
			if (id.equals("")) {
				GCMRegistrar.register(this.getApplicationContext(), SENDER_ID);
			} else {
				GCMRegistrar.unregister(this.getApplicationContext());
				GCMRegistrar.register(this.getApplicationContext(), SENDER_ID);
			}
			Log.d("GCM", "send regist!!!!");

		}

		_moimConfig.getPopupNoti().clear();
	}

	/**
	 * Opens a chat room by number from any caller; it returns true in every case.
	 */
	public boolean showChatView(String roomNum) {
		Intent it = new Intent(this, ChatViewActivity.class);
		it.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		it.putExtra("roomNum", roomNum);
		startActivity(it);
		return true;
	}

	public AsyncTaskerUIListener getMoimUIListener() {
		return _moimListener;
	}
	
	/**
	 * Counts of zero or below are stored as 0, so a negative result never appears as a badge. Any
	 * exception from BadgeTabManager is swallowed.
	 */
	public void setBadgeInfo(int bgType, int added) {
		try {
			if (added <= 0) {
				BadgeTabManager.getInstance().setBadgeAtIndex(0, bgType);
			} else {
				BadgeTabManager.getInstance().setBadgeAtIndex(added, bgType);
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Created while the activity is constructed on the main thread, so everything posted to it
	 * runs on the UI thread.
	 */
	Handler handlerNeMoim = new Handler();

	/**
	 * Lets background code ask for a badge refresh. The refresh itself touches views, so it is
	 * posted to the UI thread.
	 */
	public void updateBadgeInfoByThread(final int tabidx) {
		handlerNeMoim.post(new Runnable() {

			@Override
			public void run() {
				updateBadgeInfo(tabidx);
			}
		
		});
	}
	
	/**
	 * Increments the counter for tabidx; a negative index skips the increment and only recomputes
	 * slots already active. Every active slot is then re-queried from the database, stored in
	 * BadgeTabManager, pushed to its open list screen and mirrored in the side-menu text badge.
	 * Finally the drawer-button badge and the launcher badge are recomputed.
	 */
	public void updateBadgeInfo(int tabidx) {
		
		// Returns only for a negative UOPK; a value of 0 still goes through the refresh.
		if (NMConfiguration.getInstance(this).getUOPK() < 0) {
			return;
		}

		int totalUn = 0;
		if (tabidx >= 0) {
			_updateCount[tabidx] = _updateCount[tabidx] + 1;
		}

		TextView tvBadge;
		int un=0;
		// Count of job type 200 feeds the upload slot; job type 100 below feeds the download slot.
		if (_updateCount[TAB_SF_UP] > 0) {
			un = MoimDBAdapter.getInstance(NeMoimActivity.this).getCountSHJob(200);
			setBadgeInfo(TAB_SF_UP, un);
			
			if (FileListViewActivity.getInstance() != null) {
				FileListViewActivity.getInstance().updateBadgeInfo();
			}
			
			tvBadge = (TextView) findViewById(R.id.tvBadgeUpload);
			if (un > 0) {
				tvBadge.setText(String.valueOf(un));
				tvBadge.setVisibility(View.VISIBLE);
			} else {
				tvBadge.setVisibility(View.GONE);
			}
		}
		if (_updateCount[TAB_SF_DOWN] > 0) {
			un = MoimDBAdapter.getInstance(NeMoimActivity.this).getCountSHJob(100);
			setBadgeInfo(TAB_SF_DOWN, un);
			
			if (FileListViewActivity.getInstance() != null) {
				FileListViewActivity.getInstance().updateBadgeInfo();
			}

			tvBadge = (TextView) findViewById(R.id.tvBadgeDownload);
			if (un > 0) {
				tvBadge.setText(String.valueOf(un));
				tvBadge.setVisibility(View.VISIBLE);
			} else {
				tvBadge.setVisibility(View.GONE);
			}
		}
		if (_updateCount[TAB_FRNDS] > 0) {		// 나에게 요청 온 친구
			// Pending received friend requests (argument 1) go to the TAB_FRNDS_REQ slot and the
			// side menu. The TAB_FRNDS slot instead gets the number of friends added since the
			// friend tab was last viewed.
			int un1 = MoimDBAdapter.getInstance(NeMoimActivity.this).getCountPndMoimsNRecvFrnds(1);
			setBadgeInfo(NeMoimActivity.TAB_FRNDS_REQ, un1);
			setBadgeInfo(NeMoimActivity.TAB_FRNDS,
					MoimDBAdapter.getInstance(this).countNewFriend(NMConfiguration.getInstance(this).getLastViewTimeFriendtab()));
			
			if (FriendsListFragment.getInstance() != null) {
				FriendsListFragment.getInstance().updateBadgeInfo();
			}
			
			tvBadge = (TextView) findViewById(R.id.tvBadgeReqFrnds_tome);
			if (un1 > 0) {
				tvBadge.setText(String.valueOf(un1));
				tvBadge.setVisibility(View.VISIBLE);
			} else {
				tvBadge.setVisibility(View.GONE);
			}
		}
		if (_updateCount[TAB_FRNDS_REQ_BYME] > 0) {
		}
		if (_updateCount[TAB_MOIM] > 0) {		// 나에게 요청 온 모임
			// The same pending-invitation count (argument 3) is stored in both the pending slot
			// and the group tab slot.
			un = MoimDBAdapter.getInstance(NeMoimActivity.this).getCountOfMoim(3);
			setBadgeInfo(TAB_MOIM_PENDING, un);
			setBadgeInfo(TAB_MOIM, un);
			
			if (MoimListActivity.getInstance() != null ) {
				MoimListActivity.getInstance().updateBadgeInfo();
			}

			tvBadge = (TextView) findViewById(R.id.tvBadgeReqMoims);
			if (un > 0) {
				tvBadge.setText(String.valueOf(un));
				tvBadge.setVisibility(View.VISIBLE);
			} else {
				tvBadge.setVisibility(View.GONE);
			}
		}
		if (_updateCount[TAB_CHAT] > 0) {
			// Unread chat messages across all rooms (-1). This is the one per-slot count added
			// straight into the launcher total.
			un = MoimDBAdapter.getInstance(NeMoimActivity.this).getChatUnreadCount(-1);
			setBadgeInfo(TAB_CHAT, un);
			if (ChatRoomListFragment.getInstance() != null) {
				ChatRoomListFragment.getInstance().refreshUI(3, "refreshData");
			}
			totalUn += un;
		}
		if (_updateCount[TAB_SETTING] > 0) {
			// New notification count shown on the settings badge; it is not part of the launcher
			// total.
			un = _moimConfig.getNewNotiCnt();
			setBadgeInfo(TAB_SETTING, un);
			tvBadge = (TextView) findViewById(R.id.tvBadgeSetting);
			if (un > 0) {
				tvBadge.setText(String.valueOf(un));
				tvBadge.setVisibility(View.VISIBLE);
			} else {
				tvBadge.setVisibility(View.GONE);
			}
		}

		try {
		int readedDN  = PropertyUtil.getInstance(this).getPropertyInt("rc.download", 0);
		int readedUP  = PropertyUtil.getInstance(this).getPropertyInt("rc.upload", 0);
		int readedFT  = PropertyUtil.getInstance(this).getPropertyInt("rc.reqfrndstome", 0);
		PropertyUtil.getInstance(this).getPropertyInt("rc.reqfrndsbyme", 0);
		int readedMM  = PropertyUtil.getInstance(this).getPropertyInt("rc.reqmoims", 0);
		
		// The drawer button badge sums the upload, download, friends and group slots whose "rc."
		// flag is still 0. Opening that side-menu item sets the flag to 1 and drops the slot from
		// the sum. For example, upload 2 with rc.upload 0 plus group 3 with rc.reqmoims 1 gives 2.
		tvBadge = (TextView) findViewById(R.id.tvBadgeInfo);

		// 아직 확인하지 않은 항목의 배지 수 합계
		un = (
			(readedUP==0?BadgeTabManager.getInstance().getBadgeNumAtIndex(TAB_SF_UP):0) +
			(readedDN==0?BadgeTabManager.getInstance().getBadgeNumAtIndex(TAB_SF_DOWN):0) +
			(readedFT==0?BadgeTabManager.getInstance().getBadgeNumAtIndex(TAB_FRNDS):0) +
			(readedMM==0?BadgeTabManager.getInstance().getBadgeNumAtIndex(TAB_MOIM):0));
		
		if (un > 0) {
			tvBadge.setText(String.valueOf(un));
			tvBadge.setVisibility(View.VISIBLE);
		} else {
			tvBadge.setVisibility(View.GONE);
		}
		
		// The launcher total is the chat unread count (when that slot is active) plus the drawer
		// badge sum.
		totalUn += un;
		
		// The broadcast goes out when the total changes, or when more than 10000 ms have passed
		// since the last send. For example, an unchanged total of 5 is re-sent only after ten
		// seconds.
		if (_lastSentUNCNT != totalUn || (_timeSentBroadcast < System.currentTimeMillis()-10000L)) {
			_lastSentUNCNT = totalUn;
			String launcherClassName = AndroidTools.getLauncherClassName(this);
			System.out.println("#####################launcherClassName:" + launcherClassName + ", launcherClassName:" + NeMoimActivity.this.getComponentName().getClassName());
			// When no launcher class is found, this activity's own class name is sent instead.
			if (launcherClassName == null) {
				launcherClassName = NeMoimActivity.this.getComponentName().getClassName();
			}
			Intent intent = new Intent("android.intent.action.BADGE_COUNT_UPDATE");
			intent.putExtra("badge_count", totalUn);
			intent.putExtra("badge_count_package_name", NeMoimActivity.this.getComponentName().getPackageName());
			intent.putExtra("badge_count_class_name", launcherClassName);

			// The read-URI grant flag is set only on API levels above 10.
			if (Build.VERSION.SDK_INT > 10) {
				intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			}
			sendBroadcast(intent);
			_timeSentBroadcast = System.currentTimeMillis();
		}

		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns 0 before initUINService has created the TabHost.
	 */
	public int getCurrentTab() {
		return m_tabHost == null ? 0 : m_tabHost.getCurrentTab();
	}

	/**
	 * Index of the tab shown before the current change; onTabChanged updates it after handling the
	 * change.
	 */
	private int _prevTabIdx = 0;

	/**
	 * Leaving the group or friends tab resets the "SHOWTAB" sub index to 0. Any popup check action
	 * is released, and the user-visible hints are swapped so that only the new tab's fragment acts
	 * as visible. The subtitle is set to match the new tab. Opening the friends tab also records
	 * the view time, zeroes its badge and may queue a notice/FAQ query.
	 */
	@Override
	public void onTabChanged(String tabId) {
	     if (_prevTabIdx != getCurrentTab()) {
	         if(_prevTabIdx == TAB_MOIM || _prevTabIdx == TAB_FRNDS){
	             this.getIntent().putExtra("SHOWTAB", 0);
	         }
	     }
		if (PopupCheckedAction.getInstance() != null && _prevTabIdx != getCurrentTab()) {
			PopupCheckedAction.getInstance().releaseCheck();
		}
		
		// Either fragment may be null or not yet attached, so the hint is changed only on a
		// fragment that is added.
		EzFragment prvFG = getTabFragment(_prevTabIdx);
		EzFragment curFG = getTabFragment(getCurrentTab());
		
		if (prvFG != null && prvFG.isAdded()) {
			prvFG.setUserVisibleHint(false);
		}
		if (curFG != null && curFG.isAdded()) {
			curFG.setUserVisibleHint(true);
		}
		
		_prevTabIdx = getCurrentTab();

		TextView tvSubTitle = (TextView) findViewById(R.id.titlebarSubTitleTxt);

		// _prevTabIdx already holds the new tab here, so the subtitle and friend-tab handling
		// refer to the tab just selected.
		if (_prevTabIdx == TAB_RECENT) {
			tvSubTitle.setText(R.string.lb_common_shared);
		} else if (_prevTabIdx == TAB_CHAT) {
			tvSubTitle.setText(R.string.lb_common_chatting);
		} else if (_prevTabIdx == TAB_WIFI) {
			tvSubTitle.setText(R.string.lb_common_near);
		} else if (_prevTabIdx == TAB_MOIM) {
			tvSubTitle.setText(R.string.lb_common_group);
		} else if (_prevTabIdx == TAB_FRNDS) {
			tvSubTitle.setText(R.string.lb_common_friend);

			// The time saved here is what updateBadgeInfo passes to countNewFriend, so later
			// new-friend counts start from this view.
			NMConfiguration.getInstance(this).setLastViewTimeFriendtab(System.currentTimeMillis());
			setBadgeInfo(TAB_FRNDS, 0);
			// 현재 탭을 봤으므로 시간 최신화 시킨다.
			
			// 공지사항 및 FAQ 확인 요청 (15초 간격)
			if (System.currentTimeMillis() - _lastQryTime4NotiFAQ > 15 * 1000) {
				// For example, opening the tab 10 seconds after the last query sends nothing,
				// while opening it after 16 seconds queues request 901.
				_lastQryTime4NotiFAQ = System.currentTimeMillis();
				
				MoimRequest req = MoimProtocolHelper.getRequest(901, true);

				// Keys 35 and 36 carry the last stored notice id and FAQ id.
				req.setParam(MoimRequest.getKey(35), _moimConfig.getLastNotiID());
				req.setParam(MoimRequest.getKey(36), _moimConfig.getLastFaqID());

				String jobdata = req.toParamString();
				MoimDBAdapter.getInstance(this).addJob(901, 1, 4, jobdata);
			}
		}
	}

	/**
	 * Time of the last notice/FAQ query; 0 lets the first friend-tab visit send one right away.
	 */
	private long _lastQryTime4NotiFAQ = 0L;
	
	/**
	 * Maps a tab index to its fragment singleton. TAB_RECENT and any index without its own case
	 * fall to the default board fragment. The result may be null when that fragment has not been
	 * created.
	 */
	private EzFragment getTabFragment(int idx) {
		EzFragment ret = null;
		
		switch(idx) {
		case NeMoimActivity.TAB_CHAT:
			ret = ChatRoomListFragment.getInstance();
			break;
		case NeMoimActivity.TAB_FRNDS:
			ret = FriendsListFragment.getInstance();
			break;
		case NeMoimActivity.TAB_MOIM:
			ret = MoimListFragment.getInstance();
			break;
		case NeMoimActivity.TAB_WIFI:
			ret = BoardListViewLmFragment.getInstance_nearWifiTab();
			break;
		default:
			ret = BoardListViewLmFragment.getInstance();
			break;
		}
		
		return ret;
	}
	
	/**
	 * Removes every tab and zeroes the badge counters. With bInitUI false, the next onNewIntent
	 * without a boot key calls initUINService and rebuilds everything from scratch.
	 */
	public void resetAll() {

		m_tabHost.clearAllTabs();
		m_tabHost.getTabWidget().removeAllViews();

		bInitUI = false;
		_updateCount = new int[TAB_COUNT];
		bFirstResume = true;

		_moimListener = null;
	}

	/**
	 * Dialog 30000 with button 1 resets the first-work step to 1, clears the database and sequence
	 * numbers, and sends first-work command "_1" to reload all data. Other dialog ids and buttons
	 * are ignored.
	 */
	@Override
	public void onDialogButtonClick(int id, int btnType) {
		if (id == 30000 && btnType == 1) {
			// 데이터 초기화 후 처음부터 다시 받기
			PropertyUtil.getInstance(this).setPropertyInt("firstWorkJob", 1);
			MoimDBAdapter.getInstance(this).reset4INIT();
			NMConfiguration.getInstance(this).resetSEQ4INIT();

			Intent itfw = new Intent(getString(R.string.BCMSG_FIRSTWORK));
			itfw.setClass(NeMoimActivity.this, MoimReceiver.class);
			itfw.putExtra("fwcommand", "_1");
			sendBroadcast(itfw);
		}
	}

	@Override
	public void onDialogCancel() {
	}

	@Override
	public void preExecute(int cmdType, String... strData) {
	}

	/**
	 * Handles one case only: the outmode "301" reply to the group-info request for a pending link
	 * invitation. The response map is turned into _snsReqGroupMoimInfo for the join dialog that
	 * updateUI then shows. It returns true when it built that object and false for every other
	 * response.
	 */
	@Override
	public boolean processResponse(int cmdType, String _command, String outmode,
			Map _resParam) {

		boolean ret = false;
		if (cmdType == CMDTYPE_MOIM
				&& _command.equals(Integer.toString(MoimRequest.IMODE_MOIM_GET_MOIMINFO))&& _snsReqGroupGpk > 0 && outmode.equals("301")) {
			String moimKey = ProtocolTools.getStringValue(_resParam, MoimResponse.getKey(0));
			String title = ProtocolTools.getStringValue(_resParam, MoimResponse.getKey(1));
			String memo = ProtocolTools.getStringValue(_resParam, MoimResponse.getKey(2));
			long owneruopk = ProtocolTools.getLongValue(_resParam, MoimResponse.getKey(32), 0);
			String ownername = ProtocolTools.getStringValue(_resParam, MoimResponse.getKey(3));
			String ownerphone = ProtocolTools.getStringValue(_resParam, MoimResponse.getKey(4));
			int memberCnt = ProtocolTools.getIntValue(_resParam, MoimResponse.getKey(5), 0);
			int acpMemberCnt = ProtocolTools.getIntValue(_resParam, MoimResponse.getKey(6), 0);
			// PI1 maps to the local status: 0 is pending, positive is accepted, -2 is exit, -4 is
			// join requested, and -10 is channel-plus not joined. Any other negative value leaves
			// 0.
			int status = ProtocolTools.getIntValue(_resParam, "PI1", -1);
			byte[] byteArrayThumb = null;
			boolean hasImsiThumb = ProtocolTools.getIntValue(_resParam, MoimResponse.getKey(61), 0) == 1;
			// The thumbnail arrives as a hex string. It is turned into bytes and converted before
			// being stored as the temporary thumbnail.
			if (hasImsiThumb) {
				String thumbImg = ProtocolTools.getStringValue(_resParam, MoimResponse.KEY_THUMBIMG[0]);
				byte[] pdata = ByteUtils.toBytesFromHexString(thumbImg);
				byteArrayThumb = ProtocolTools.convertThumbImage(pdata);
			}
			
			int addmemtype = ProtocolTools.getIntValue(_resParam, "PI2", 0);
			int allowSearch = ProtocolTools.getIntValue(_resParam, "PI3", 0);
			int shareJoinType = ProtocolTools.getIntValue(_resParam, "PI4", 0);
			String sharePassword = ProtocolTools.getStringValue(_resParam, "PSX1");
			String sharePasswordHint = ProtocolTools.getStringValue(_resParam, "PSX2");

			int hasGPS = ProtocolTools.getIntValue(_resParam, "PI5", 0);
			String geom = ProtocolTools.getStringValue(_resParam, "PS1");
			String locName = ProtocolTools.getStringValue(_resParam, "PSX3");

			String wifiSsid = ProtocolTools.getStringValue(_resParam, "PSX4");
			String wifiMac = ProtocolTools.getStringValue(_resParam, "PSX5");
			
			long createTime = ProtocolTools.getLongValue(_resParam, "PL2", 0L);
			
			int moimType = ProtocolTools.getIntValue(_resParam, "PI6", 0);
			long moimCopk = ProtocolTools.getLongValue(_resParam, "PL3", -1L);
			
			int cgsType = ProtocolTools.getIntValue(_resParam, "PI7", 0);
			String isSecret = ProtocolTools.getStringValue(_resParam, "PS2");
			String linkedCompanyName = ProtocolTools.getStringValue(_resParam, "PSX6");
			
			// 999 stays as the coordinate when there is no GPS. With PI5 equal to 1, PS1 holds
			// "lat;lon", so "37.5;127.0" gives 37.5 and 127.0.
			double latitude = 999;
			double longitude = 999;
			if (hasGPS == 1) {
				String[] tempArr = geom.split(";");
				latitude = Double.parseDouble(tempArr[0]);
				longitude = Double.parseDouble(tempArr[1]);
			}
			
			int mStatus = 0;
			if (status == 0) {
				mStatus = MoimDBAdapter.MoimColumns.STATUS_PENDING;
			} else if (status > 0) {
				mStatus = MoimDBAdapter.MoimColumns.STATUS_ACCEPTED;
			} else if (status == -2) {
				mStatus = MoimDBAdapter.MoimColumns.STATUS_EXIT;
			} else if (status == -4) { // 가입 요청이 들어간 상태..
				mStatus = MoimDBAdapter.MoimColumns.STATUS_REQJOIN;
			} else if (status == -10) {
				mStatus = MoimDBAdapter.MoimColumns.STATUS_CHANNEL_PLUS_NOJOIN;
			}
			
			// Built with -1 in the first and last id positions, and then filled field by field
			// from the reply.
			_snsReqGroupMoimInfo = new MoimInfo(-1, moimKey, title, memo, mStatus, owneruopk, ownername, ownerphone, memberCnt, acpMemberCnt, -1);
			_snsReqGroupMoimInfo.addmemType = addmemtype;
			_snsReqGroupMoimInfo.allowSearch = allowSearch;
			_snsReqGroupMoimInfo.shareJoinType = shareJoinType;
			_snsReqGroupMoimInfo.sharePassword = sharePassword;
			_snsReqGroupMoimInfo.sharePasswordHint = sharePasswordHint;
			_snsReqGroupMoimInfo.hasGPS = hasGPS;
			_snsReqGroupMoimInfo.latitude = latitude;
			_snsReqGroupMoimInfo.longitude = longitude;
			_snsReqGroupMoimInfo.locName = locName;
			_snsReqGroupMoimInfo.wifiMac = wifiMac;
			_snsReqGroupMoimInfo.wifiSsid = wifiSsid;
			_snsReqGroupMoimInfo.createTime = createTime;
			
			if (byteArrayThumb != null) {
				_snsReqGroupMoimInfo.hasImsiThumb = true;
				_snsReqGroupMoimInfo.imsiThumb = byteArrayThumb;
			}
			
			_snsReqGroupMoimInfo.moimType = moimType;
			_snsReqGroupMoimInfo.moimCopk = moimCopk;
			
			_snsReqGroupMoimInfo.cgsType = cgsType;
			_snsReqGroupMoimInfo.isSecret = isSecret;
			_snsReqGroupMoimInfo.linkedCompanyName = linkedCompanyName;
			ret = true;
		}
		
		return ret;
	}
	

	/**
	 * Request code for the cloud pickers opened from the side menu; onActivityResult turns their
	 * result into a new board post.
	 */
	public static final int CLOUD_DIRECT_SELECT = 900;
	/**
	 * The dialog ids serve as selectors for showCustomDialog and as the values stored in _dlgID.
	 */
	private static final int DIALOG_ID_REQ_FRIEND = 1001;		// sns 친구 요청
	private static final int DIALOG_ID_ACCEPT_FRIEND_SUCESS = 1010;		// 친구 요청 수락 확인
	private static final int DIALOG_ID_ACCEPT_FRIEND_FAIL = 1011;		// 실패 처리 
	private static final int DIALOG_ID_ACCEPT_FRIEND_EXPIRED = 1012;	// 만료 처리
	
	
	private static final int DIALOG_ID_REQ_GROUP = 1101;		// sns group 가입 묻기.
	private static final int DIALOG_ID_SEARCH_GROUP_INFO_FAIL = 1102;	// 그룹 정보 얻어오기 실패 메시지.
	
	private static final int DIALOG_ID_ACCEPT_GROUP_SUCESS = 1110;		// 그룹 가입 요청 수락
	private static final int DIALOG_ID_ACCEPT_GROUP_FAIL = 1111;		// 그룹 가입 요청 수락 실패
	private static final int DIALOG_ID_ACCEPT_GROUP_EXPIRED = 1112;		// 그룹 가입 요청 수락 만료 처리
	
	/**
	 * Called by the network workers. strData[0] is the command, [1] the result code ("0" means
	 * success) and [2] the message. Upgrade or auth replies are handled first by
	 * AndroidTools.checkUpgradeNAuth, which ends the call. The two Jiin friend cases return false;
	 * first-work completion, the group-info reply and the group join return true.
	 */
	@Override
	public boolean updateUI(int cmdType, String... strData) {
		boolean ret = false;
		if (strData != null && strData.length >= 1 ) {
			// The upgrade/auth check runs only when a result code is present, and it gets the
			// message too when there is one.
			if (strData.length > 1 && AndroidTools.checkUpgradeNAuth(NeMoimActivity.this, strData[1], strData.length > 2 ? strData[2] : null))	
				return true;
							
			String cmd = strData[0].trim();
			if (cmdType == CMDTYPE_JIIN && cmd.equals(Integer.toString(JiinRequest.IMODE_JIIN_ADDNINFO))) {

				// Member info arrived, so the friend dialog is shown again with "false". If the
				// member is still unknown, showCustomDialog drops the request instead of asking
				// the server again.
				if ( strData[1].equals("0") ) {
					showCustomDialog(DIALOG_ID_REQ_FRIEND, "false");
				}  
			} else if (cmdType == CMDTYPE_JIIN && cmd.equals(Integer.toString(JiinRequest.IMODE_JIIN_FRNDSMGMT))) {
				// Success refreshes the friends badge and list and names the new friend using the
				// uopk stored when the accept button was tapped.
				if ( strData[1].equals("0") ) {
					updateBadgeInfo(TAB_FRNDS);		// 배지 갱신을 위해서..
					
					if (FriendsListFragment.getInstance() != null) {
						FriendsListFragment.getInstance().refreshUI(2, "refreshData");
					}

					BaseMember reqBaseMember = new BaseMember("", "");
					long reqMemberId = MoimDBAdapter.getInstance(this).getMemberID(_snsAcceptFriendUopk, reqBaseMember);
					String tempMsg = String.format(getString(R.string.msg_friend_join), reqBaseMember.getName());
					showCustomDialog(DIALOG_ID_ACCEPT_FRIEND_SUCESS, tempMsg);
					_snsAcceptFriendUopk = -1;
				} else {
					// The server message is appended in parentheses; the dialog's retry button
					// resends with _snsAcceptFriendUopk.
					showCustomDialog(DIALOG_ID_ACCEPT_FRIEND_FAIL, getString(R.string.msg_friendrequestaccept_fail) + "(" + strData[2] + ")");
				}
			} else if (cmd.equals("_1")||cmd.equals("_2")) {
				
				// Commands "_1" and "_2" are the first-work steps. Once they finish, the friend
				// and group lists reload and the monitor service is started.
				if (FriendsListFragment.getInstance() != null) {
					FriendsListFragment.getInstance().refreshUI(2, "refreshData");
				}
				if (MoimListFragment.getInstance() != null) {
					MoimListFragment.getInstance().refreshUI(1, "refreshData");
				}

				NMConfiguration.getInstance(this).startMoimMonitorService(this);

				return true;
			} else	if (cmdType == CMDTYPE_MOIM && cmd.equals(Integer.toString(MoimRequest.IMODE_MOIM_GET_MOIMINFO)) && _snsReqGroupGpk > 0) {
				// Shows the join dialog when the reply succeeded and processResponse built the
				// group object; otherwise the server message goes to the failure dialog.
				if ( strData[1].equals("0") && _snsReqGroupMoimInfo != null) {
					String tempMsg = String.format(getString(R.string.msg_board_group_askaccept), _snsReqGroupMoimInfo.getTitle());
					showCustomDialog(DIALOG_ID_REQ_GROUP, tempMsg);
				} else {
					showCustomDialog(DIALOG_ID_SEARCH_GROUP_INFO_FAIL, strData[2]);
				}
				
				return true;
			} else if (cmdType == CMDTYPE_MOIM && cmd.equals(Integer.toString(MoimRequest.IMODE_MOIM_SNS_JOIN))) {
				// After a successful join, request 304 is queued with the group id under key 0 and
				// "1" under key 10, and the pending invitation state is cleared.
				if ( strData[1].equals("0") ) {
					updateBadgeInfo(TAB_MOIM);		// 배지 갱신을 위해서..
					
					String tempMsg = getString(R.string.msg_group_join_ok);
					showCustomDialog(DIALOG_ID_ACCEPT_GROUP_SUCESS, tempMsg);

					MoimRequest req = MoimProtocolHelper.getRequest(304, true);
					req.setParam(MoimRequest.getKey(0), String.valueOf(_snsAcceptGroupGpk));
					req.setParam(MoimRequest.getKey(10), "1");
					
					String jobdata = req.toParamString();

					MoimDBAdapter.getInstance(this).addJob(304,
							1,
							4,
							jobdata);
					
					_snsAcceptGroupGpk = -1;
					_snsReqGroupMoimInfo = null;
				} else {
					showCustomDialog(DIALOG_ID_ACCEPT_GROUP_FAIL, getString(R.string.msg_group_join_fail) + "(" + strData[2] + ")");
				}
				
				return true;
			} 
		}
		return ret;
	}

	public static final int MYDIR_SELECT = 800;

	public static final int CLOUD_BOARD_WRITE = 901;
	
	/**
	 * Facebook request id waiting to be read; requestFacebook clears it once the data has been
	 * handled.
	 */
	private String facebookInRequestId;

	/**
	 * Routes every session state change to onSessionStateChanged.
	 */
	Session.StatusCallback _facebookCallback = new Session.StatusCallback() {
		@Override
		public void call(Session session, SessionState state, Exception exception) {
			onSessionStateChanged(session, state, exception);
		}
	};

	/**
	 * With an open session the request is read right away. Otherwise a lifecycle helper is
	 * created, so onActivityResult can forward the login result, and the session is opened with
	 * its login UI; the callback reads the request once the session is open.
	 */
	private void getFacebookRequestData(Bundle savedInstanceState, String inRequestId) {
		if (inRequestId != null) {
			facebookInRequestId = inRequestId;
			Session session = Session.getActiveSession();
			if (session == null || session.isOpened() == false) {
				lifecycleHelper = new UiLifecycleHelper(this, _facebookCallback);
				lifecycleHelper.onCreate(savedInstanceState);

				Session.openActiveSession(this, true, _facebookCallback);
			} else {
				requestFacebook();
			}
		}
	}

	private void onSessionStateChanged(Session session, SessionState state, Exception exception) {
		// 페이스북에서 사용자 로그인 상태가 바뀔 때 호출되는 함수.
		if (state.isOpened()) {
			// Only an opened session with a pending request id triggers the read.
			if (facebookInRequestId != null) {
				requestFacebook();
			}
		}
	}

	/**
	 * Reads the stored request id from the Graph API. Its "data" property is a JSON string holding
	 * "p1" (a boot key such as "group") and "p2" (the encrypted parameter). These are put into an
	 * intent and passed to onNewIntent, so they take the same path as a push. A reply with only an
	 * error reopens the session.
	 */
	private void requestFacebook() {
		Request request = new Request(Session.getActiveSession(), facebookInRequestId, null, HttpMethod.GET, new Request.Callback() {
					@Override
					public void onCompleted(Response response) {
						GraphObject graphObject = response.getGraphObject();
						FacebookRequestError error = response.getError();
						if (graphObject != null) {
							if (graphObject.getProperty("data") != null) {
								// getString throws when "p1" or "p2" is missing, and the empty
								// catch then drops the invitation silently.
								try {
									JSONObject dataObject = new JSONObject(
											(String) graphObject.getProperty("data"));
									String faceInviteParam1 = dataObject.getString("p1");
									String faceInviteParam2 = dataObject.getString("p2");
									
									// The helper is no longer needed once the data is in hand, so
									// it is torn down before dispatching.
									if (lifecycleHelper != null) {
										lifecycleHelper.onDestroy();
										lifecycleHelper = null;
									}
									
									facebookInRequestId = null;

									Intent it = new Intent(NeMoimActivity.this, NeMoimActivity.class);
									it.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

									if (faceInviteParam1 != null) {
										it.putExtra(NeMoimActivity.INTENT_BOOT_KEY, faceInviteParam1);
									}
									
									if (faceInviteParam2 != null) {
										it.putExtra("p2", faceInviteParam2);
									}
									onNewIntent(it);
								} catch (JSONException e) {

								}
							}
						} else if (error != null) {
							Session.openActiveSession(NeMoimActivity.this, true, _facebookCallback);
						}
					}
				});

		Request.executeBatchAsync(request);
	}
	
	/**
	 * Builds and shows one dialog per id. strData[0] is the message text, except for
	 * DIALOG_ID_REQ_FRIEND, where it is the "true"/"false" first-attempt flag.
	 */
	protected void showCustomDialog(int id, String... strData)
	{
		if (id == DIALOG_ID_REQ_FRIEND) {
			boolean reqFirst = "true".equals(strData[0]);
			_dlgID = DIALOG_ID_REQ_FRIEND;

			// A local member who is not yet a friend gets a profile dialog whose accept button
			// sends friend action "11" for "uopk%". An unknown member on the first attempt
			// triggers a server lookup; every other case drops the request.
			if (_snsReqFriendUopk > 0 && _snsReqFriendUopk != NMConfiguration.getInstance(this).getUOPK()) {
				BaseMember reqBaseMember = new BaseMember("", "");
				long reqMemberId = MoimDBAdapter.getInstance(this).getMemberID(_snsReqFriendUopk, reqBaseMember);
				if (reqMemberId != -1 && reqBaseMember.getFrndStatus() != 9) { 
					View mDlgViewInput = getLayoutInflater().inflate(R.layout.dialog_body_snsreqfriend, null);
					CheckImageView civThumb = (CheckImageView)mDlgViewInput.findViewById(R.id.ivProfileThumbnail);
					TextView tvName = (TextView)mDlgViewInput.findViewById(R.id.tvProfileName);
					TextView tvPhone = (TextView)mDlgViewInput.findViewById(R.id.tvProfilePhone);

					if (reqBaseMember.getPhotoid() > 0) {
						byte[] blob = MoimDBAdapter.getInstance(this).getPhoto(reqBaseMember.getPhotoid(), "9");
						if (blob != null) {
							Bitmap bmp = ImageUtils.SafeDecodeBitmapArray(blob, 100, 100);
							civThumb.setImageBitmap(bmp);
						}
					}
					tvName.setText(reqBaseMember.getName());
					tvPhone.setText(reqBaseMember.getPhoneNum());

					// The anonymous listener needs a final copy. The check after tapping clears
					// the field only if it still holds this same request, leaving a newer one in
					// place.
					final long lSnsReqFriendUopk = _snsReqFriendUopk;
					
					CustomDialog.Builder customBuilder = new CustomDialog.Builder(this);
					customBuilder.setTitle(getString(R.string.lb_common_friend_reqest))
						.setMessageVisibility(View.GONE)
						.setPositiveButton(R.string.lb_common_accept,	new DialogInterface.OnClickListener() {
							@Override
							public void onClick(final DialogInterface dialog, int which) {
								dialog.dismiss();

								if (Build.VERSION.SDK_INT >= 11) {
									new DoJiinNetWorker(NeMoimActivity.this, NeMoimActivity.this, true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,Integer.toString(JiinRequest.IMODE_JIIN_FRNDSMGMT), "11", lSnsReqFriendUopk + "%");
								} else {
									new DoJiinNetWorker(NeMoimActivity.this, NeMoimActivity.this, true).execute( Integer.toString(JiinRequest.IMODE_JIIN_FRNDSMGMT), "11", lSnsReqFriendUopk + "%");
								}
								
								_snsAcceptFriendUopk = lSnsReqFriendUopk;
								if (_snsReqFriendUopk == lSnsReqFriendUopk) {
									_snsReqFriendUopk = -1;
								}
							}
						});
					customBuilder.setNegativeButton(R.string.lb_cancel, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.cancel();
						}
					});
					customBuilder.setContentView(mDlgViewInput);

					CustomDialog myDialog = customBuilder.create();
					myDialog.show();
				} else if (reqMemberId == -1 && reqFirst) {
					// 로컬에 없는 회원이면 서버에 정보를 요청한다.
					if (Build.VERSION.SDK_INT >= 11) {
						new DoJiinNetWorker(this, this, false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, Integer.toString(JiinRequest.IMODE_JIIN_ADDNINFO), _snsReqFriendUopk + "%");
					} else {
						new DoJiinNetWorker(this, this, false).execute(Integer.toString(JiinRequest.IMODE_JIIN_ADDNINFO), _snsReqFriendUopk + "%");
					}
				} else {
					// Reached for an existing friend, or for a member still unknown after the
					// server lookup.
					_snsReqFriendUopk = -1;
				}
			}
		} else if (id == DIALOG_ID_ACCEPT_FRIEND_SUCESS) {
			_dlgID = DIALOG_ID_REQ_FRIEND;

			String msg = strData[0];

			CustomDialog.Builder customBuilder = new CustomDialog.Builder(this);
			customBuilder.setTitle(R.string.lb_common_friend)
				.setMessage(msg)
				.setPositiveButton(getString(R.string.lb_ok),	new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
			});
			CustomDialog myDialog = customBuilder.create();
			myDialog.show();			
		} else if (id == DIALOG_ID_ACCEPT_FRIEND_FAIL) {
			// OK drops the pending acceptance; retry sends friend action "11" again with the same
			// uopk.
			_dlgID = DIALOG_ID_ACCEPT_FRIEND_FAIL;
			
			String msg = strData[0];
			CustomDialog.Builder customBuilder = new CustomDialog.Builder(this);
			customBuilder.setTitle(R.string.lb_common_friend)
				.setMessage(msg)
				.setPositiveButton(getString(R.string.lb_ok),	new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						_snsAcceptFriendUopk = -1;
					}
			});
			customBuilder.setNegativeButton(R.string.lb_reqretry, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					
					if (Build.VERSION.SDK_INT >= 11) {
						new DoJiinNetWorker(NeMoimActivity.this, NeMoimActivity.this, true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, Integer.toString(JiinRequest.IMODE_JIIN_FRNDSMGMT), "11", _snsAcceptFriendUopk + "%");
					} else {
						new DoJiinNetWorker(NeMoimActivity.this, NeMoimActivity.this, true).execute( Integer.toString(JiinRequest.IMODE_JIIN_FRNDSMGMT), "11", _snsAcceptFriendUopk + "%");
					}
				}
			});
			
			CustomDialog myDialog = customBuilder.create();
			myDialog.show();	
		} else if (id == DIALOG_ID_ACCEPT_FRIEND_EXPIRED) {
			_dlgID = DIALOG_ID_ACCEPT_FRIEND_EXPIRED;

			String msg = strData[0];

			CustomDialog.Builder customBuilder = new CustomDialog.Builder(this);
			customBuilder.setTitle(R.string.lb_common_friend)
				.setMessage(msg)
				.setPositiveButton(getString(R.string.lb_ok),	new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
			});
			CustomDialog myDialog = customBuilder.create();
			myDialog.show();			
		} else if (id == DIALOG_ID_REQ_GROUP) {
			// Reuses the friend-request layout for a group join. The owner's photo and name come
			// from local member data when the owner is known; otherwise a placeholder photo and
			// the owner name from the group info are shown. The phone line stays empty.
			_dlgID = DIALOG_ID_REQ_GROUP;

			if (_snsReqGroupGpk > 0 && _snsReqGroupMoimInfo != null) {
				String msg = strData[0];
				// 그룹 가입 수락.
				View mDlgViewInput = getLayoutInflater().inflate(R.layout.dialog_body_snsreqfriend, null);
				CheckImageView civThumb = (CheckImageView)mDlgViewInput.findViewById(R.id.ivProfileThumbnail);
				TextView tvName = (TextView)mDlgViewInput.findViewById(R.id.tvProfileName);
				TextView tvPhone = (TextView)mDlgViewInput.findViewById(R.id.tvProfilePhone);
				TextView tvMessage = (TextView)mDlgViewInput.findViewById(R.id.tvMessage);
				
				civThumb.setImageResource(R.drawable.photo_off);
				BaseMember reqBaseMember = new BaseMember("", "");

				long reqMemberId = MoimDBAdapter.getInstance(this).getMemberID(_snsReqGroupMoimInfo.getOwnerUOPK(), reqBaseMember);
				String tempOwnerName = _snsReqGroupMoimInfo.getOwnerName();

				if (reqMemberId != -1) {
					byte[] blob = MoimDBAdapter.getInstance(this).getPhoto(reqBaseMember.getPhotoid(), "9");
					if (blob != null) {
						Bitmap tempOwnerPhoto = ImageUtils.SafeDecodeBitmapArray(blob, 100, 100);
						civThumb.setImageBitmap(tempOwnerPhoto);
					}
					tempOwnerName = reqBaseMember.getName();
				}
				
				tvName.setText(tempOwnerName);
				tvPhone.setText("");		// 그룹 요청인경우 번호는 미노출
				tvMessage.setText(msg);
				
				// Same final-copy pattern as the friend dialog. Accepting sends the link-based
				// join for this gpk and moves it into _snsAcceptGroupGpk for the reply and any
				// retry.
				final long lSnsReqGroupGpk = _snsReqGroupGpk;
				CustomDialog.Builder customBuilder = new CustomDialog.Builder(this);
				customBuilder.setTitle(_snsReqGroupMoimInfo.getTitle())
					.setMessageVisibility(View.GONE)
					.setPositiveButton(R.string.lb_common_accept,	new DialogInterface.OnClickListener() {
						@Override
						public void onClick(final DialogInterface dialog, int which) {
							dialog.dismiss();
		
							if (Build.VERSION.SDK_INT >= 11) {
								new DoMoimNetWorker(NeMoimActivity.this, NeMoimActivity.this, true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,Integer.toString(MoimRequest.IMODE_MOIM_SNS_JOIN), String.valueOf(lSnsReqGroupGpk));
							} else {
								new DoMoimNetWorker(NeMoimActivity.this, NeMoimActivity.this, true).execute( Integer.toString(MoimRequest.IMODE_MOIM_SNS_JOIN), String.valueOf(lSnsReqGroupGpk) );
							}
							_snsAcceptGroupGpk = lSnsReqGroupGpk;
							if (_snsReqGroupGpk == lSnsReqGroupGpk) {
								_snsReqGroupGpk = -1;
							}
						}
					});
				customBuilder.setNegativeButton(R.string.lb_cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				});
				customBuilder.setContentView(mDlgViewInput);
		
				CustomDialog myDialog = customBuilder.create();
				myDialog.show();
			}
		} else if (id == DIALOG_ID_SEARCH_GROUP_INFO_FAIL) {
			_dlgID = DIALOG_ID_SEARCH_GROUP_INFO_FAIL;
			
			String msg = strData[0];
			CustomDialog.Builder customBuilder = new CustomDialog.Builder(this);
			customBuilder.setTitle(R.string.lb_common_group_reqest)
				.setMessage(msg)
				.setPositiveButton(getString(R.string.lb_ok),	new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
			});
			CustomDialog myDialog = customBuilder.create();
			myDialog.show();	
		} else if (id == DIALOG_ID_ACCEPT_GROUP_SUCESS) {
			_dlgID = DIALOG_ID_ACCEPT_GROUP_SUCESS;

			String msg = strData[0];

			CustomDialog.Builder customBuilder = new CustomDialog.Builder(this);
			customBuilder.setTitle(R.string.lb_common_group)
				.setMessage(msg)
				.setPositiveButton(getString(R.string.lb_ok),	new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
			});
			CustomDialog myDialog = customBuilder.create();
			myDialog.show();			
		} else if (id == DIALOG_ID_ACCEPT_GROUP_FAIL) {
			// Retry resends the link-based join for _snsAcceptGroupGpk; the server message was
			// already appended by updateUI.
			_dlgID = DIALOG_ID_ACCEPT_GROUP_FAIL;
			
			String msg = strData[0];
			CustomDialog.Builder customBuilder = new CustomDialog.Builder(this);
			customBuilder.setTitle(R.string.lb_common_group)
				.setMessage(msg)
				.setPositiveButton(getString(R.string.lb_ok),	new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						_snsAcceptFriendUopk = -1;
					}
			});
			customBuilder.setNegativeButton(R.string.lb_reqretry, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					
					if (Build.VERSION.SDK_INT >= 11) {
						new DoMoimNetWorker(NeMoimActivity.this, NeMoimActivity.this, true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, Integer.toString(MoimRequest.IMODE_MOIM_SNS_JOIN), String.valueOf(_snsAcceptGroupGpk));
					} else {
						new DoMoimNetWorker(NeMoimActivity.this, NeMoimActivity.this, true).execute( Integer.toString(MoimRequest.IMODE_MOIM_SNS_JOIN), String.valueOf(_snsAcceptGroupGpk));
					}
				}
			});
			
			CustomDialog myDialog = customBuilder.create();
			myDialog.show();	
		} else if (id == DIALOG_ID_ACCEPT_GROUP_EXPIRED) {
			_dlgID =DIALOG_ID_ACCEPT_GROUP_EXPIRED;

			String msg = strData[0];

			CustomDialog.Builder customBuilder = new CustomDialog.Builder(this);
			customBuilder.setTitle(R.string.lb_common_group)
				.setMessage(msg)
				.setPositiveButton(getString(R.string.lb_ok),	new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
			});
			CustomDialog myDialog = customBuilder.create();
			myDialog.show();			
		}
	}
	
	/**
	 * Last total sent in the launcher broadcast; with _timeSentBroadcast it limits resends to
	 * changes or ten-second gaps.
	 */
	private int _lastSentUNCNT = 0;
	private long _timeSentBroadcast = 0;
	
	/**
	 * Id of the last dialog shown by showCustomDialog.
	 */
	private int _dlgID;

	/**
	 * Request codes for the file-share flow: STEP1 returns picked files that open the writer, and
	 * STEP2 is the writer's own result, which no branch in onActivityResult handles.
	 */
	private static final int SHARE_NEWFILE_STEP1 = 100;
	private static final int SHARE_NEWFILE_STEP2 = 101;

	/**
	 * Toggles a HorizontalScrollView between offset 0, which reveals the menu, and the menu's
	 * measured width, which scrolls it off screen. menuOut records which way the next click goes,
	 * and every click also shows a toast with the time.
	 */
	static class ClickListenerForScrolling implements View.OnClickListener {
		HorizontalScrollView scrollView;
		View menu;

		//Menu must NOT be out/shown to start with.
		boolean menuOut = false;

		public ClickListenerForScrolling(HorizontalScrollView scrollView, View menu) {
			super();
			this.scrollView = scrollView;
			this.menu = menu;
		}

		@Override
		public void onClick(View v) {
			Context context = menu.getContext();
			String msg = "Slide " + new Date();
			Toast.makeText(context, msg, 1000).show();
			System.out.println(msg);

			// The width is read before the menu is made visible, so it reflects the last measure
			// pass.
			int menuWidth = menu.getMeasuredWidth();

			// Ensure menu is visible
			menu.setVisibility(View.VISIBLE);

			if (!menuOut) {
				// Scroll to 0 to reveal menu
				int left = 0;
				scrollView.smoothScrollTo(left, 0);
			} else {
				// Scroll to menuWidth so menu isn't on screen.
				int left = menuWidth;
				scrollView.smoothScrollTo(left, 0);
			}
			menuOut = !menuOut;
		}
	}

	/**
	 * Builds a new drawer on each call and wires every menu row to this activity's onClick. The
	 * wifi bookmark row and its divider are hidden, and the size of the shared-file directory is
	 * shown. The slide-menu button refreshes the profile, the badge colours and the size, then
	 * toggles the drawer.
	 */
	public void resetSlidingMenuButton() {
		slide_me = new SimpleSideDrawer(this); 

		View contentV = slide_me.setLeftBehindContentView(R.layout.sliding_menu);
		ImageView btnSet = (ImageView)contentV.findViewById(R.id.btnProfileSet);
		btnSet.setOnClickListener(this);
		
		LinearLayout ll = ((LinearLayout)contentV.findViewById(R.id.ll_myprofile));
		ll.setOnClickListener(this);

		LinearLayout ll1 = ((LinearLayout)contentV.findViewById(R.id.ll_profile_board));
		ll1.setOnClickListener(this);
		
		LinearLayout ll2 = (LinearLayout)contentV.findViewById(R.id.ll_profile_myfile);
		ll2.setOnClickListener(this);
		
		TextView tvMyFile = (TextView)ll2.findViewById(R.id.tvMyfile);
		// A null File is passed when no shared-file directory path is configured.
		long dirsize = AndroidTools.getFileSize(NMConfiguration.getInstance(this).getNearFileSFDirPath() == null? 
				null:new File(NMConfiguration.getInstance(this).getNearFileSFDirPath()), 
				false);
		tvMyFile.setText(getString(R.string.lb_sm_myfile) + " (" + AndroidTools.getFileSizeDisplayedShort(dirsize) + ")");

		LinearLayout ll3 = ((LinearLayout)contentV.findViewById(R.id.ll_share_download));
		ll3.setOnClickListener(this);
		 
		LinearLayout ll4 = ((LinearLayout)contentV.findViewById(R.id.ll_share_upload));
		ll4.setOnClickListener(this);
		
		LinearLayout ll5 = ((LinearLayout)contentV.findViewById(R.id.ll_request_friends_byme));
		ll5.setOnClickListener(this);
		
		LinearLayout ll6 = ((LinearLayout)contentV.findViewById(R.id.ll_request_friends_tome));
		ll6.setOnClickListener(this);
		
		LinearLayout ll7 = ((LinearLayout)contentV.findViewById(R.id.ll_request_moims));
		ll7.setOnClickListener(this);
		
		LinearLayout ll8 = ((LinearLayout)contentV.findViewById(R.id.ll_sent_moims));
		ll8.setOnClickListener(this);
		
		LinearLayout ll9 = ((LinearLayout)contentV.findViewById(R.id.ll_sent_reqjoin_moims));
		ll9.setOnClickListener(this);
		
		LinearLayout ll10 = ((LinearLayout)contentV.findViewById(R.id.ll_search_friends));
		ll10.setOnClickListener(this);
		
		LinearLayout ll11 = ((LinearLayout)contentV.findViewById(R.id.ll_propose_friends));
		ll11.setOnClickListener(this);
		
		LinearLayout ll12 = ((LinearLayout)contentV.findViewById(R.id.ll_notilist));
		ll12.setOnClickListener(this);

		LinearLayout ll13 = ((LinearLayout)contentV.findViewById(R.id.ll_moim_schedule));
		ll13.setOnClickListener(this);

		LinearLayout ll14 = ((LinearLayout)contentV.findViewById(R.id.ll_mybookmark));
		ll14.setOnClickListener(this);

		LinearLayout ll15 = ((LinearLayout)contentV.findViewById(R.id.ll_mybookmark_wifi));
		ll15.setOnClickListener(this);
		// The wifi bookmark row still has a click handler in onClick, but it is hidden together
		// with its divider.
		ll15.setVisibility(View.GONE);
		View twDiv = contentV.findViewById(R.id.tv_mybookmark_wifi_divider);
		twDiv.setVisibility(View.GONE);
		
		
		LinearLayout ll16 = ((LinearLayout)contentV.findViewById(R.id.ll_setting));
		ll16.setOnClickListener(this);
		
		LinearLayout ll17 = ((LinearLayout)contentV.findViewById(R.id.ll_cloud_gdrive));
		ll17.setOnClickListener(this);
			
		LinearLayout ll18 = ((LinearLayout)contentV.findViewById(R.id.ll_cloud_dropbox));
		ll18.setOnClickListener(this);
			
		LinearLayout ll19 = ((LinearLayout)contentV.findViewById(R.id.ll_cloud_onedrive));
		ll19.setOnClickListener(this);
			
		LinearLayout ll20 = ((LinearLayout)contentV.findViewById(R.id.ll_cloud_youtube));
		ll20.setOnClickListener(this);
	
		LinearLayout btnSM = (LinearLayout)findViewById(R.id.main_slidemenu);
		btnSM.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Each badge turns gray once its "rc." flag is 1. Unread transfer badges are red,
				// and unread request badges are blue.
				int readed;
				resetProfile();
				
				TextView tvBadge = (TextView) findViewById(R.id.tvBadgeDownload);
				readed = PropertyUtil.getInstance(NeMoimActivity.this).getPropertyInt("rc.download", 0);
				if (readed == 1) {
					tvBadge.setBackgroundResource(R.drawable.slidingmenu_graybox);
				} else {
					tvBadge.setBackgroundResource(R.drawable.slidingmenu_redbox);
				}

				tvBadge = (TextView) findViewById(R.id.tvBadgeUpload);
				readed = PropertyUtil.getInstance(NeMoimActivity.this).getPropertyInt("rc.upload", 0);
				if (readed == 1) {
					tvBadge.setBackgroundResource(R.drawable.slidingmenu_graybox);
				} else {
					tvBadge.setBackgroundResource(R.drawable.slidingmenu_redbox);
				}
				
				tvBadge = (TextView) findViewById(R.id.tvBadgeReqFrnds_tome);
				readed = PropertyUtil.getInstance(NeMoimActivity.this).getPropertyInt("rc.reqfrndstome", 0);
				if (readed == 1) {
					tvBadge.setBackgroundResource(R.drawable.slidingmenu_graybox);
				} else {
					tvBadge.setBackgroundResource(R.drawable.slidingmenu_bluebox);
				}
				
				TextView view = (TextView) findViewById(R.id.tvBadgeReqFrnds_byme);

				tvBadge = (TextView) findViewById(R.id.tvBadgeReqMoims);
				readed = PropertyUtil.getInstance(NeMoimActivity.this).getPropertyInt("rc.reqmoims", 0);
				if (readed == 1) {
					tvBadge.setBackgroundResource(R.drawable.slidingmenu_graybox);
				} else {
					tvBadge.setBackgroundResource(R.drawable.slidingmenu_bluebox);
				}
				
				// sdcard용량 업데이트.
				try {
					// The size is recomputed on every open so files added since the last build
					// show up. Any failure just keeps the old text.
					LinearLayout ll2 = (LinearLayout)NeMoimActivity.this.slide_me.getLeftBehindView().findViewById(R.id.ll_profile_myfile);
					TextView tvMyFile = (TextView)ll2.findViewById(R.id.tvMyfile);
					
					long dirsize = AndroidTools.getFileSize(NMConfiguration.getInstance(NeMoimActivity.this).getNearFileSFDirPath() == null? 
							null:new File(NMConfiguration.getInstance(NeMoimActivity.this).getNearFileSFDirPath()), 
							false);
					tvMyFile.setText(getString(R.string.lb_sm_myfile) + " (" + AndroidTools.getFileSizeDisplayedShort(dirsize) + ")");
				} catch(Exception e) {
					
				}
				NeMoimActivity.this.slide_me.toggleLeftDrawer();
			}
		});		
		
	}
	
	/**
	 * The profile photo id must be positive before the photo is loaded; it is decoded at 100x100,
	 * with the default photo as the fallback. The status line is shown only for a non-empty small
	 * talk.
	 */
	public void resetProfile() {
		View contentV = slide_me.getLeftBehindView();
		ImageView iv = (ImageView)contentV.findViewById(R.id.ivThumbnail);
		byte[] blob = null;
		if (_moimConfig.getProfilePhoto() > 0) {
			blob = MoimDBAdapter.getInstance(this).getPhoto(_moimConfig.getProfilePhoto(), "9");
		}
		
		if (blob != null) {
			Bitmap bmp = ImageUtils.SafeDecodeBitmapArray(blob, 100, 100);
			iv.setImageBitmap(bmp);
		} else {
			iv.setImageResource(R.drawable.photo);
		}
		
		TextView tv = (TextView)contentV.findViewById(R.id.tvName);
		tv.setText(_moimConfig.getUserName());
		
		TextView tvI = (TextView)contentV.findViewById(R.id.tvInfo);
		if (_moimConfig.getSmallTalk() != null && _moimConfig.getSmallTalk().length() > 0) {
			tvI.setText(_moimConfig.getSmallTalk());
			tvI.setVisibility(View.VISIBLE);
		} else {
			tvI.setVisibility(View.GONE);		
		}
	} 
	
	public void resetSearchButton() {
		// The search button opens the board search screen in keyword mode.
		ImageButton btnSearch = (ImageButton)findViewById(R.id.main_btnsearch);
		btnSearch.setImageResource(R.drawable.searchw);
		btnSearch.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				launchNearSearch();	
			}
		});
	}
	
	public void launchNearSearch() {
		Intent it = new Intent(NeMoimActivity.this, SearchBoardActivity.class);
		it.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		it.putExtra("_isPopup", true);
		it.putExtra("_execMode", NearbigDef.EXEC_BOARDLIST_SEARCHKEY);
		startActivity(it);
	}

	/**
	 * Keeps the title-bar wifi button hidden, so the main_btnwifi branch in onClick is not reached
	 * through this button.
	 */
	public void resetWifiButton() {
		ImageButton btn = (ImageButton) findViewById(R.id.main_btnwifi);
		btn.setVisibility(View.GONE);
	}

	/**
	 * Dispatches on the view's type and then its id. The order matters: ImageButton extends
	 * ImageView and Button extends TextView, so the id checks in the ImageView and TextView
	 * branches let the wifi button and the banner close button fall through to their own branches.
	 * Views tagged with a BannerItem, such as the banner image, reach the last branch.
	 */
	@Override
	public void onClick(View v) {
		// Menu rows act only while the drawer is open; each one opens its screen and closes the
		// drawer.
		if (v instanceof LinearLayout && !slide_me.isClosed()) {
			switch(v.getId()) {
			case R.id.ll_myprofile:
				Intent intent = new Intent(this, PopviewProfileActivity.class);
				intent.putExtra("viewMODE", 10);
				intent.putExtra("viewID", (long)(-1));
				startActivity(intent);
				slide_me.closeLeftSide();
				break;
			case R.id.ll_notilist:
				Intent it = new Intent(this, NotificationListActivity.class);
				startActivity(it);
				slide_me.closeLeftSide();
				break;
			case R.id.ll_moim_schedule:
				Intent it1 = new Intent(this, MoimCalendarActivity.class);
				it1.putExtra("_view_type", 0);
				startActivity(it1);
				slide_me.closeLeftSide();
				break;
			case R.id.ll_profile_board:
				Intent it2 = new Intent(this, BoardListViewLmActivity.class);
				it2.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				it2.putExtra("_isPopup", true);
				it2.putExtra("ownerUopk", _moimConfig.getUOPK());
				it2.putExtra("ownerName", _moimConfig.getUserName());
				startActivity(it2);
				slide_me.closeLeftSide();
				break;
			case R.id.ll_mybookmark:
				Intent it4 = new Intent(this, BoardListViewLmActivity.class);
				it4.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				it4.putExtra("_execMode", NearbigDef.EXEC_BOARDLIST_MYBOOKMARK);
				it4.putExtra("_isPopup", true);
				it4.putExtra("ownerUopk", _moimConfig.getUOPK());
				it4.putExtra("ownerName", _moimConfig.getUserName());
				startActivity(it4);
				slide_me.closeLeftSide();
				break;
			case R.id.ll_mybookmark_wifi:	// 현재는 메뉴에서 숨김 처리됨.
				Intent it3 = new Intent(this, WifiTagManagerActivity.class);
				it3.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				it3.putExtra("_execMode", NearbigDef.EXEC_WIFITAG_MANAGER);
				it3.putExtra("_isPopup", true);
				startActivity(it3);
				slide_me.closeLeftSide();
				break;
			case R.id.ll_setting:
				Intent it5 = new Intent(this, SettingMainActivity.class);
				it5.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				it5.putExtra("_execMode", NearbigDef.EXEC_SETTING);
				it5.putExtra("_isPopup", true);
				startActivity(it5);
				slide_me.closeLeftSide();
				break;
			case R.id.ll_cloud_gdrive:
				Intent it6 = new Intent(this, GoogleDriveLinkActivity4Direct.class);
				it6.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				it6.putExtra("_cloudActionTo", GoogleDriveLinkActivity4Direct.GOOGLEDRIVE_SELECT4DIRECT);
				startActivityForResult(it6, NeMoimActivity.CLOUD_DIRECT_SELECT);
				slide_me.closeLeftSide();
				break;
			case R.id.ll_cloud_dropbox:
				Intent it7 = new Intent(this, DropBoxLinkActivity4Direct.class);
				it7.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				it7.putExtra("_cloudActionTo", DropBoxLinkActivity4Direct.DROPBOX_SELECT4DIRECT);
				startActivityForResult(it7, NeMoimActivity.CLOUD_DIRECT_SELECT);
				slide_me.closeLeftSide();
				break;
			case R.id.ll_cloud_onedrive:
				Intent it8 = new Intent(this, OneDriveLinkActivity4Direct.class);
				it8.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				it8.putExtra("_cloudActionTo", OneDriveLinkActivity4Direct.ONEDRIVE_SELECT4DIRECT);
				startActivityForResult(it8, NeMoimActivity.CLOUD_DIRECT_SELECT);
				slide_me.closeLeftSide();
				break;
			case R.id.ll_cloud_youtube:
				Intent it9 = new Intent(this, YouTubeLinkActivity.class);
				it9.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				it9.putExtra("_cloudActionTo", YouTubeLinkActivity.YOUTUBE_SELECT);
				startActivityForResult(it9, NeMoimActivity.CLOUD_DIRECT_SELECT);
				slide_me.closeLeftSide();
				break;
			case R.id.ll_share_download:

				// Both storage permissions are required. Missing ones are requested with code 0,
				// which onRequestPermissionsResult does not handle, so the user taps the row again
				// after granting.
				boolean bREAD_EXTERNAL_STORAGE = AppPermissionUtil.checkSelfPermission(NeMoimActivity.this, Manifest.permission.READ_EXTERNAL_STORAGE);
				boolean bWRITE_EXTERNAL_STORAGE = AppPermissionUtil.checkSelfPermission(NeMoimActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
				
				if (bREAD_EXTERNAL_STORAGE && bWRITE_EXTERNAL_STORAGE) {
					Intent it10 = new Intent(this, FileListViewActivity.class);
					it10.setFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
					it10.putExtra("flvMode", 2);
					it10.putExtra("ownerUopk", NMConfiguration.getInstance(this).getUOPK());
					it10.putExtra("ownerName", NMConfiguration.getInstance(this).getUserName());
					startActivity(it10);

					// 현재 클릭시에 기본적으로 read라고 간주하자...
					PropertyUtil.getInstance(NeMoimActivity.this).setPropertyInt(
							"rc.download", 1);

					// Setting "rc.download" to 1 before the refresh removes the download count
					// from the drawer badge sum.
					updateBadgeInfo(TAB_SF_DOWN);
				} else {
					ArrayList<String> arrReqPermission = new ArrayList<String>();
					if (!bREAD_EXTERNAL_STORAGE) {
						arrReqPermission.add(Manifest.permission.READ_EXTERNAL_STORAGE);
					}
					if (!bWRITE_EXTERNAL_STORAGE) {
						arrReqPermission.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
					}
					AppPermissionUtil.requestPermission(NeMoimActivity.this, null, arrReqPermission.toArray(new String[]{}), 0);
				}

				slide_me.closeLeftSide();
				break;
			case R.id.ll_share_upload:
				
				bREAD_EXTERNAL_STORAGE = AppPermissionUtil.checkSelfPermission(NeMoimActivity.this, Manifest.permission.READ_EXTERNAL_STORAGE);
				bWRITE_EXTERNAL_STORAGE = AppPermissionUtil.checkSelfPermission(NeMoimActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
				
				if (bREAD_EXTERNAL_STORAGE && bWRITE_EXTERNAL_STORAGE) {
					Intent it11 = new Intent(this, FileListViewActivity.class);
					it11.setFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
					it11.putExtra("flvMode", 3);
					it11.putExtra("ownerUopk", NMConfiguration.getInstance(this).getUOPK());
					it11.putExtra("ownerName", NMConfiguration.getInstance(this).getUserName());
					startActivity(it11);

					// 현재 클릭시에 기본적으로 read라고 간주하자...
					PropertyUtil.getInstance(NeMoimActivity.this).setPropertyInt(
							"rc.upload", 1);

					updateBadgeInfo(TAB_SF_UP);
				} else {
					ArrayList<String> arrReqPermission = new ArrayList<String>();
					if (!bREAD_EXTERNAL_STORAGE) {
						arrReqPermission.add(Manifest.permission.READ_EXTERNAL_STORAGE);
					}
					if (!bWRITE_EXTERNAL_STORAGE) {
						arrReqPermission.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
					}
					AppPermissionUtil.requestPermission(NeMoimActivity.this, null, arrReqPermission.toArray(new String[]{}), 0);
				}

				slide_me.closeLeftSide();
				break;
			case R.id.ll_profile_myfile:
				bREAD_EXTERNAL_STORAGE = AppPermissionUtil.checkSelfPermission(NeMoimActivity.this, Manifest.permission.READ_EXTERNAL_STORAGE);
				bWRITE_EXTERNAL_STORAGE = AppPermissionUtil.checkSelfPermission(NeMoimActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
				
				if (bREAD_EXTERNAL_STORAGE && bWRITE_EXTERNAL_STORAGE) {
					Intent it13 = new Intent(this, MyDirViewActivity.class);
					it13.setFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
					// The picked item returns through onActivityResult as MYDIR_SELECT and, for
					// cloud items, opens the board writer.
					startActivityForResult(it13, NeMoimActivity.MYDIR_SELECT);
				} else {
					ArrayList<String> arrReqPermission = new ArrayList<String>();
					if (!bREAD_EXTERNAL_STORAGE) {
						arrReqPermission.add(Manifest.permission.READ_EXTERNAL_STORAGE);
					}
					if (!bWRITE_EXTERNAL_STORAGE) {
						arrReqPermission.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
					}
					AppPermissionUtil.requestPermission(NeMoimActivity.this, null, arrReqPermission.toArray(new String[]{}), 0);
				}

				slide_me.closeLeftSide();
				break;
			case R.id.ll_request_moims:
				Intent it14 = new Intent(this, AddrbookSelectActivity.class);
				it14.putExtra("_execMode", NearbigDef.EXEC_ADDRS_TABMOIMRECV);
				it14.addFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
				startActivity(it14);
				slide_me.closeLeftSide();
				// Marking invitations as read and refreshing the group slot removes that count
				// from the drawer badge.
				PropertyUtil.getInstance(this).setPropertyInt("rc.reqmoims", 1);
				updateBadgeInfo(TAB_MOIM);
				break;
			case R.id.ll_sent_moims:
				Intent it17 = new Intent(this, SentMoimListActivity.class);
				it17.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(it17);
				slide_me.closeLeftSide();
				break;
			case R.id.ll_sent_reqjoin_moims:
				Intent it18 = new Intent(this, AddrbookSelectActivity.class);
				it18.putExtra("_execMode", NearbigDef.EXEC_ADDRS_TABMOIMSENDREQJOIN);
				it18.addFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
				startActivity(it18);
				slide_me.closeLeftSide();
				break;
			case R.id.ll_request_friends_tome:
				Intent it15 = new Intent(this, AddrbookSelectActivity.class);
				it15.putExtra("_execMode", NearbigDef.EXEC_ADDRS_TABFRNDSRECV);
				it15.addFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
				startActivity(it15);
				slide_me.closeLeftSide();
				PropertyUtil.getInstance(this).setPropertyInt("rc.reqfrndstome", 1);
				updateBadgeInfo(TAB_FRNDS);
				break;
			case R.id.ll_request_friends_byme:
				Intent it16 = new Intent(this, AddrbookSelectActivity.class);
				it16.putExtra("_execMode", NearbigDef.EXEC_ADDRS_TABFRNDSSEND);
				it16.addFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
				startActivity(it16);
				slide_me.closeLeftSide();
				// The "rc.reqfrndsbyme" flag is stored, but the drawer sum in updateBadgeInfo does
				// not include this slot.
				PropertyUtil.getInstance(this).setPropertyInt("rc.reqfrndsbyme", 1);
				updateBadgeInfo(TAB_FRNDS_REQ_BYME);
				break;
			case R.id.ll_search_friends:
				Intent it19 = new Intent(this, NearFriendActivity.class);
				it19.setFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
				it19.putExtra("_execMode", NearbigDef.EXEC_NFTYPE_SEARCHMEMB);
				startActivity(it19);
				slide_me.closeLeftSide();
				break;
			case R.id.ll_propose_friends:
				Intent it20 = new Intent(this, NearFriendActivity.class);
				it20.setFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
				it20.putExtra("_execMode", NearbigDef.EXEC_NFTYPE_PROPOSEFRNDS);
				startActivity(it20);
				slide_me.closeLeftSide();
				break;
			}
		} else if (v instanceof ImageView && v.getId() == R.id.btnProfileSet && !slide_me.isClosed()) {
			Intent it = new Intent();
			it.putExtra("action", 5); // 프로필 설정 화면 요청
			// -1 is RESULT_OK, so this reuses the code-6 path in onActivityResult to open the
			// lock-checked profile settings.
			NeMoimActivity.this.onActivityResult(6, -1, it);
			slide_me.closeLeftSide();
		} else if (v instanceof ImageButton && v.getId() == R.id.main_btnwifi) {
			Intent it = new Intent(this, NearWifiSearchActivity.class);
			it.setFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
			it.putExtra("_execMode", NearbigDef.EXEC_NFTYPE_WIFI);
			it.putExtra("_isPopup", true);
			startActivity(it);
		} else if (v instanceof TextView && v.getId() == R.id.titlebarTitleTxt) {
			// 상단 타이틀 클릭시 노티 보여주기 창 오픈
			Intent ni = new Intent(this, NotificationListActivity.class);
			startActivity(ni);
		} else if (v instanceof Button) {
			// Any Button reaching this branch, in practice the banner close button, hides the
			// banner strip.
			View viewB = findViewById(R.id.layout_fbanner);
			viewB.setVisibility(View.INVISIBLE);
		} else if (v.getTag() != null && v.getTag() instanceof BannerItem){
			// Opens the banner's link in a popup that closePopviewBanner can dismiss when a boot
			// action arrives.
			BannerItem bi = (BannerItem) v.getTag();
			popviewBannerDialog = new PopviewBannerDialog(this, bi.getLink());
			popviewBannerDialog.show();
		}
	}
	
	/**
	 * Dismisses and forgets the banner popup only while it is showing.
	 */
	public void closePopviewBanner() {
		if (popviewBannerDialog != null && popviewBannerDialog.isShowing()) {
			popviewBannerDialog.dismiss();
			popviewBannerDialog = null;
		}
	}
	
	PopviewBannerDialog popviewBannerDialog;
	/**
	 * Loads banner info and registers this activity for banner notifications. Two ad views are
	 * created through AdViewManager (index 0 and index 1 of the returned array). Today's banner
	 * bitmap is chosen by orientation and stored as the image tag, which the click handler and
	 * onConfigurationChanged read.
	 */
	private void initBannerConf() {
		BannerManager.getInstance(this).loadBannerInfo();
		BannerManager.getInstance(this).setBannerListener(this);
		
		Button btnBClose = (Button) findViewById(R.id.btnBClose);
		if (btnBClose != null) {
			btnBClose.setOnClickListener(this);
		}
		

		ImageView ivBanner = (ImageView) findViewById(R.id.ivBanner);
		if (ivBanner != null) {
			// Ad views are created only when the layout contains the banner image.
			Object[] objAd = AdViewManager.makeAdView(this);
			adView = (AdView)objAd[0];
			adMob = (com.google.android.gms.ads.AdView)objAd[1];
			
			ivBanner.setOnClickListener(this);
			
			BannerItem bi = BannerManager.getInstance(this).getTodayBanner();
			if (bi != null) {
				ivBanner.setTag(bi);
				DisplayMetrics displaymetrics = new DisplayMetrics();
				getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
				int heightPixels = displaymetrics.heightPixels;
				int widthPixels = displaymetrics.widthPixels;

				Configuration mConfig = getResources().getConfiguration();
				if (mConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
					ivBanner.setImageBitmap(bi.getPhotoBitmap_h(this));
				} else if (mConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
					ivBanner.setImageBitmap(bi.getPhotoBitmap_w(this));
				}
			}
		}
	}
	
	private AdView adView = null;
	private com.google.android.gms.ads.AdView adMob = null;
	
	/**
	 * Values of the last banner notification. notify writes them on the UI thread just before
	 * bannerNotifyRun reads them.
	 */
	private int _BNnotiType;
	private long _BNnotiOwner;
	private String _BNnotiInfo;
	private int _BNnotiFileTransRate;
	
	/**
	 * Shows the banner strip and requests an ad. notiType is a bit set: bit 1 fills channel 1 and
	 * bit 2 fills channel 2, so 3 fills both with the same text and progress. A rate of 0 resets
	 * the progress maximum to 100.
	 */
	private Runnable bannerNotifyRun = new Runnable() {

		@Override
		public void run() {
			ViewGroup bnVG = (ViewGroup) findViewById(R.id.layout_fbanner);
			if (bnVG != null) {
				bnVG.setVisibility(View.VISIBLE);
				
				requestAdView();
				ViewGroup vgFCH1 = (ViewGroup) findViewById(R.id.ll_filetrans_ch1);
				ViewGroup vgFCH2 = (ViewGroup) findViewById(R.id.ll_filetrans_ch2);

				if ((_BNnotiType & 1) > 0) {
					ImageView ivIcon = (ImageView)findViewById(R.id.status_icon_ch1);
					ivIcon.setVisibility(View.GONE);
					
					TextView tvInfo = (TextView)bnVG.findViewById(R.id.status_text_ch1);
					tvInfo.setText(_BNnotiInfo);

					ProgressBar pbar = (ProgressBar)bnVG.findViewById(R.id.status_progress_ch1);
					if (_BNnotiFileTransRate == 0) {
						pbar.setMax(100);
					}
					pbar.setProgress(_BNnotiFileTransRate);
					
					vgFCH1.setVisibility(View.VISIBLE);
					
					findViewById(R.id.btnBClose).setVisibility(View.INVISIBLE);
				} 
				
				if ((_BNnotiType & 2) > 0) {
					ImageView ivIcon = (ImageView)findViewById(R.id.status_icon_ch2);
					ivIcon.setVisibility(View.GONE);
					
					TextView tvInfo = (TextView)bnVG.findViewById(R.id.status_text_ch2);
					tvInfo.setText(_BNnotiInfo);

					ProgressBar pbar = (ProgressBar)bnVG.findViewById(R.id.status_progress_ch2);
					if (_BNnotiFileTransRate == 0) {
						pbar.setMax(100);
					}
					pbar.setProgress(_BNnotiFileTransRate);
					
					vgFCH2.setVisibility(View.VISIBLE);
					
					findViewById(R.id.btnBClose).setVisibility(View.INVISIBLE);
				}
				
				// The close button and the banner layout are made visible at the end, whichever
				// channels were filled.
				findViewById(R.id.btnBClose).setVisibility(View.VISIBLE);
				findViewById(R.id.layout_banner).setVisibility(View.VISIBLE);
			}
		}
	};
	
	/**
	 * Can be called from any thread. It posts to the UI thread, copies the values into the fields
	 * there and runs bannerNotifyRun.
	 */
	@Override
	public void notify(final int notiType, final long owner, final String notiInfo, final int notiFileTransRate) {
		handlerNeMoim.post(new Runnable() {
			@Override
			public void run() {
				_BNnotiType = notiType;
				_BNnotiOwner = owner;
				_BNnotiInfo = notiInfo;
				_BNnotiFileTransRate = notiFileTransRate;
				bannerNotifyRun.run();
			}
		});
	}
	
	/**
	 * Hides the channel rows selected by the same bits as notify and shows the close button. The
	 * banner strip itself stays visible until closed.
	 */
	@Override
	public void cancel(final int notiType) {
		handlerNeMoim.post(new Runnable() {

			@Override
			public void run() {
				if ((notiType & 1) > 0) {
					ViewGroup bnVG = (ViewGroup) findViewById(R.id.ll_filetrans_ch1);
					if (bnVG != null) {
						bnVG.findViewById(R.id.ll_filetrans_ch1).setVisibility(View.GONE);
					}
					findViewById(R.id.btnBClose).setVisibility(View.VISIBLE);
				}
				
				if ((notiType & 2) > 0) {
					ViewGroup bnVG = (ViewGroup) findViewById(R.id.ll_filetrans_ch2);
					if (bnVG != null) {
						bnVG.findViewById(R.id.ll_filetrans_ch2).setVisibility(View.GONE);
					}
					findViewById(R.id.btnBClose).setVisibility(View.VISIBLE);
				}
				
			}
		});
	}
    
	/**
	 * Runs only for changes the activity handles itself. While the banner is visible, its image is
	 * swapped for the new orientation, using the bundled banner_h or banner_w when no BannerItem
	 * tag is set.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		ViewGroup bnVG = (ViewGroup) findViewById(R.id.layout_fbanner);
		if (bnVG != null && bnVG.getVisibility() == View.VISIBLE) {
			ImageView ivBanner = (ImageView) findViewById(R.id.ivBanner);
			BannerItem bi = null;
			if (ivBanner.getTag() != null) {
				bi = (BannerItem) ivBanner.getTag();
			}

			if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
				if (bi != null) {
					ivBanner.setImageBitmap(bi.getPhotoBitmap_h(this));
				} else {
					ivBanner.setImageResource(R.drawable.banner_h);
				}
			} else if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {

				if (bi != null) {
					ivBanner.setImageBitmap(bi.getPhotoBitmap_w(this));
				} else {
					ivBanner.setImageResource(R.drawable.banner_w);
				}
			}
		}
	}
	
	@Override
	public void onBackPressed() {
		// From tab 0, back asks before quitting; from any other tab it returns to tab 0.
		if (m_tabHost.getCurrentTab() == 0) {

			AlertDialog.Builder ab = new AlertDialog.Builder(this);

			ab.setMessage(R.string.msg_appclose)
					.setPositiveButton(getString(R.string.lb_ok), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int whichButton) {
							dialog.dismiss();

							if (ChatViewActivity.getInstance() != null) {
								ChatViewActivity.getInstance().finish();
							}
							// After confirming, the chat view closes, the task moves to the back,
							// this screen finishes, and the package's background processes are
							// killed.
							moveTaskToBack(true);
							finish();
							ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
							am.killBackgroundProcesses(getPackageName());
						}
					}).setNegativeButton(R.string.lb_cancel, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int whichButton) {
							dialog.cancel();
						}
					});

			AlertDialog alert = ab.create();
			alert.show();
		} else {
			m_tabHost.setCurrentTab(0);
			m_tabHost.getTabWidget().setCurrentTab(0);
		}
	}
	
	/**
	 * Returns false when Play Services is unavailable: a recoverable error shows the library's
	 * fix-up dialog, and anything else finishes the activity.
	 */
	private boolean checkPlayServices() {
		int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
		if (resultCode != ConnectionResult.SUCCESS) {
			if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
				GooglePlayServicesUtil.getErrorDialog(resultCode, this,
						800).show();
			} else {
				Log.i(TAG, "This device is not supported.");
				finish();
			}
			return false;
		}
		return true;
	}
		//============== 초기화 설정 시작
		
		public void initUINService() {
			// Starts the monitor service, sets up the TabHost and the badge widget, and applies
			// pending board, group or tab routing from mBootParam. It then adds the five tabs,
			// sizes them for the screen, selects the starting tab and attaches the tab listener
			// last.
			NMConfiguration.getInstance(this).startMoimMonitorService(this);

			m_tabHost = (TabHost) findViewById(android.R.id.tabhost);
			m_tabHost.setup();

			// 탭에 넘버링함. BadgeTabManager 사용
			BadgeTabWidget tabWidget = (BadgeTabWidget) m_tabHost.getTabWidget();
			// BadgeTabManager must be bound to this widget before any setBadgeAtIndex call finds a
			// target.
			BadgeTabManager.init(tabWidget);

			// Tab views left from an earlier build are removed from index 4 down to 0, so the
			// remaining indices stay valid while views are removed.
			if (m_tabHost.getTabWidget().getChildCount() > 0) {
				m_tabHost.setCurrentTab(0);
				m_tabHost.getTabWidget().removeView(
						m_tabHost.getTabWidget().getChildTabViewAt(4));
				m_tabHost.getTabWidget().removeView(
						m_tabHost.getTabWidget().getChildTabViewAt(3));
				m_tabHost.getTabWidget().removeView(
						m_tabHost.getTabWidget().getChildTabViewAt(2));
				m_tabHost.getTabWidget().removeView(
						m_tabHost.getTabWidget().getChildTabViewAt(1));
				m_tabHost.getTabWidget().removeView(
						m_tabHost.getTabWidget().getChildTabViewAt(0));
			}		
			
			Intent intentThis = getIntent();
			if (mBootParam != null && mBootParam.equals("C2DM2BOARD")) {
				// Type "92" opens the GPS search limited to friends. Otherwise the group's
				// MoimInfo, or for gpk "-2" the owner's uopk and name, is attached to this
				// activity's intent for the recent tab to read.
				if(_goBoardType.equals("92")) {
					Intent it = new Intent(this, BoardListViewLmActivity.class);
					it.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					it.putExtra("_isPopup", true);
					it.putExtra("_execMode", NearbigDef.EXEC_BOARDLIST_SEARCHKEYGPS);
					it.putExtra("gpsJustFrnds", "1");
					startActivity(it);
				} else if (!_goBoardGPK.equals("-2")) {
					intentThis.putExtra("moimInfo", MoimDataManager
							.getInstance(this).getMoimInfo(_goBoardGPK));
				} else {
					long uopk= 0;
					try {
						uopk =Long.parseLong(_goBoardUOPK);
					} catch (Exception e) {
						
					}
					intentThis.putExtra("ownerUopk", uopk);
					
					if (uopk == NMConfiguration.getInstance(this).getUOPK()) {
						intentThis.putExtra("ownerName", NMConfiguration.getInstance(this).getUserName());
					} else {
						intentThis.putExtra("ownerName", MoimDBAdapter.getInstance(this).getMemberName(_goBoardUOPK));
					}
				}
				intentThis.putExtra("notiType", _goBoardType);
				intentThis.putExtra("notiBNO", _goBoardBNO);

				m_tabHost.setCurrentTab(0);
				m_tabHost.getTabWidget().setCurrentTab(0);
			} else if (mBootParam != null && mBootParam.equals("C2DM2MOIM")) {
				// A group-invitation push opens the received-invitations screen.
				Intent it = new Intent(this, AddrbookSelectActivity.class);
				it.putExtra("_execMode", NearbigDef.EXEC_ADDRS_TABMOIMRECV);
				it.addFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
				startActivity(it);
			}
				
			// Tabs must be added in TAB_ constant order: each tab's tag is its index as text, and
			// getCurrentTab() indices drive getTabFragment and the subtitle.
			setupTab(NeMoimActivity.TAB_RECENT, R.id.fragment_recent, getString(R.string.lb_common_shared),
					getResources().getDrawable(R.drawable.ic_tab_recent));
			setupTab(NeMoimActivity.TAB_MOIM, R.id.fragment_group, getString(R.string.lb_common_group),
					getResources().getDrawable(R.drawable.ic_tab_moim));
			setupTab(NeMoimActivity.TAB_WIFI, R.id.fragment_wifi, getString(R.string.lb_common_near),
					getResources().getDrawable(R.drawable.ic_tab_wifi));
			setupTab(NeMoimActivity.TAB_CHAT, R.id.fragment_chat, getString(R.string.lb_common_chatting),
					getResources().getDrawable(R.drawable.ic_tab_chat));
			setupTab(NeMoimActivity.TAB_FRNDS, R.id.fragment_friends, getString(R.string.lb_common_friend),
					getResources().getDrawable(R.drawable.ic_tab_friends));

			Display display = getWindowManager().getDefaultDisplay(); 
			int screen_width = display.getWidth(); 
			int screen_height = display.getHeight(); 
			//화면 크기에 따라서 tab 높이 처리
			int sh = 0;
			// The longer screen side picks the tab height. For example, 480x800 gives 800, which
			// is not under 500, so tabs are 65dp; 320x480 gives 480, so tabs are 50dp.
			if (screen_width > screen_height) { 
				sh = screen_width;
			} else {
				sh = screen_height;
			}
			
			tabWidget.getLayoutParams();
			
			int tabH = 0;
			if (sh < 500) {
				tabH = (int)AndroidTools.dipToPixels(this, 50);
			} else {
				tabH = (int)AndroidTools.dipToPixels(this, 65);
			}
			
			// Each tab view's existing layout params are edited in place to the chosen height.
			for (int i = 0; i < m_tabHost.getTabWidget().getChildCount(); i++) {
				LinearLayout.LayoutParams currentLayout = (LinearLayout.LayoutParams)m_tabHost.getTabWidget().getChildAt(i).getLayoutParams();
				currentLayout.height = tabH;
			}
			
			// A pending SHOWTAB selects its main tab and stores the sub index in the intent; every
			// other launch starts on tab 0.
			if (mBootParam != null && mBootParam.equals("SHOWTAB")) {
				m_tabHost.setCurrentTab(_showTabMain);
				m_tabHost.getTabWidget().setCurrentTab(_showTabMain);
				intentThis.putExtra("SHOWTAB", _showTabSub);
			}
			else {
				m_tabHost.setCurrentTab(0);
				m_tabHost.getTabWidget().setCurrentTab(0);
			}
			// The listener is attached after the first selection, so building the tabs does not
			// trigger onTabChanged.
			m_tabHost.setOnTabChangedListener(this);


			bInitUI = true;
		}

		//============== 초기화 설정 끝
		
		private void setupTab(int tabidx, int viewid, String label, Drawable drawable) {
			// The tab tag is the tab index as text, and the content is an existing view id in the
			// main layout.
			View tabIndicator = createTabIndicator(label, drawable);
			TabHost.TabSpec spec = m_tabHost.newTabSpec(String.valueOf(tabidx));
			spec.setIndicator(tabIndicator);
			spec.setContent(viewid);
			m_tabHost.addTab(spec);
		}

		private View createTabIndicator(String label, Drawable drawable) {
			// Inflates the tabs_bg layout and fills in its label and icon.
			View tabIndicator = LayoutInflater.from(this).inflate(R.layout.tabs_bg, null);

			TextView tv = (TextView) tabIndicator.findViewById(R.id.tabsText);
			tv.setText(label);

			// tabIndicator에 아이콘 함께 표시
			ImageView tabicon = (ImageView) tabIndicator.findViewById(R.id.tabicon);
			tabicon.setImageDrawable(drawable);

			return tabIndicator;
		}

		@Override
		@TargetApi(23)
		public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
			// Permission state is re-checked directly instead of reading grantResults. Codes 40001
			// and 40002 start the near-wifi list once both location permissions are held, and
			// 40003 loads recommendations and the near shared list. 10000 handles the phone-state
			// permission, and 60001 runs the address-book check once both contacts permissions are
			// held.
			boolean bACCESS_FINE_LOCATION = AppPermissionUtil.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION);
			boolean bACCESS_COARSE_LOCATION = AppPermissionUtil.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION);

			if (requestCode == 40001) {
				if (BoardListViewLmFragment.getInstance_nearWifiTab() != null && bACCESS_FINE_LOCATION && bACCESS_COARSE_LOCATION) {
					BoardListViewLmFragment.getInstance_nearWifiTab().initDataWifiFreeListFragment();
				}
			} else if (requestCode == 40002) {
				if (BoardListViewLmFragment.getInstance_nearWifiTab() != null && bACCESS_FINE_LOCATION && bACCESS_COARSE_LOCATION) {
					BoardListViewLmFragment.getInstance_nearWifiTab().initDataWifiFreeListFragment();
				}
			} else if (requestCode == 10000) {
				// With the phone-state permission granted, the configuration is reloaded and the
				// app restarts, so onCreate runs again with the permission present; a denial shows
				// a message and closes the app.
				boolean bREAD_PHONE_STATE = AppPermissionUtil.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE);
				if (bREAD_PHONE_STATE) {
					// 권한을 받았으면 설정을 다시 읽고 앱을 재시작한다.
					_isReqAppPermissionReadPhoneState = false;
					NMConfiguration.getInstance(this).load();
					AppRestartUtil.doRestart(this);
				} else {
					Toast.makeText(this, R.string.msg_no_phone_state_permission, Toast.LENGTH_LONG).show();
					close();
				}
			} else if (requestCode == 60001) {
				boolean bWRITE_CONTACTS = AppPermissionUtil.checkSelfPermission(this, Manifest.permission.WRITE_CONTACTS);
				boolean bREAD_CONTACTS = AppPermissionUtil.checkSelfPermission(this, Manifest.permission.READ_CONTACTS);
				if (bWRITE_CONTACTS && bREAD_CONTACTS) {
					AppPermissionUtil.sendIntentCheckAddrbook(this);
				}
			} else if (requestCode == 40003 && BoardListViewLmFragment.getInstance_nearWifiTab() != null
					&& bACCESS_FINE_LOCATION && bACCESS_COARSE_LOCATION) {
				BoardListViewLmFragment.getInstance_nearWifiTab().initRecommendMoimListAndNearSharedList();
			}
		}

}

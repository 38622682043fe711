/*
 * Runs a long-lived background service with two worker threads. The main thread polls a UDP
 * server, drains a database-backed Job queue, and schedules periodic sync, presence, relay and
 * alarm work. The second thread deletes expired timed chat messages and reports DownloadManager
 * progress. onStart builds the poller and starts the main thread, and wakeUpJob and
 * wakeUpChatTimer notify each thread's monitor so its current wait ends early. Bound clients send
 * commands through NeCommandBinder.handleCommand, which throttles repeats per command name and
 * runs the rest on NeCommandTasker. The static instance gives other components access to the
 * running service, and the timer and flag fields are written by callers and read by the worker
 * threads.
 */
package com.melrenia.nearbig.service;

import android.app.DownloadManager;
import android.app.Service;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.provider.ContactsContract;
import android.util.Log;

import com.melrenia.nearbig.FriendsListFragment;
import com.melrenia.nearbig.NeMoimActivity;
import com.melrenia.nearbig.NearBigApplication;
import com.melrenia.nearbig.R;
import com.melrenia.nearbig.board.BoardListViewLmFragment;
import com.melrenia.nearbig.chat.ChatViewActivity;
import com.melrenia.nearbig.conf.NMConfiguration;
import com.melrenia.nearbig.conf.ServerInfo;
import com.melrenia.nearbig.data.ChatRoomInfo;
import com.melrenia.nearbig.db.MoimDBAdapter;
import com.melrenia.nearbig.listener.AsyncTaskerUIListener;
import com.melrenia.nearbig.listener.RefreshUIListener;
import com.melrenia.nearbig.manager.BannerManager;
import com.melrenia.nearbig.manager.JiinDataManager;
import com.melrenia.nearbig.manager.PresenceManager;
import com.melrenia.nearbig.protocol.AttachFileRequest;
import com.melrenia.nearbig.protocol.ChatProtocolHelper;
import com.melrenia.nearbig.protocol.ChatRequest;
import com.melrenia.nearbig.protocol.DebugMsgSender;
import com.melrenia.nearbig.protocol.JiinProtocolHelper;
import com.melrenia.nearbig.protocol.JiinRequest;
import com.melrenia.nearbig.protocol.JiinResponse;
import com.melrenia.nearbig.protocol.MoimParams;
import com.melrenia.nearbig.protocol.MoimProtocolHelper;
import com.melrenia.nearbig.protocol.MoimRequest;
import com.melrenia.nearbig.protocol.MoimResponse;
import com.melrenia.nearbig.protocol.PollingUDP;
import com.melrenia.nearbig.schedule.MoimScheduleAlarmUtil;
import com.melrenia.nearbig.worker.DoChatNetWorker;
import com.melrenia.nearbig.worker.DoJiinNetWorker;
import com.melrenia.nearbig.worker.DoMoimNetWorker;
import com.melrenia.punch.PunchClient;
import com.melrenia.util.AndroidTools;
import com.melrenia.util.NetUtils;
import com.melrenia.util.PropertyUtil;
import com.melrenia.util.ToolTip;

import java.io.IOException;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.Map;

/**
 * run() is the body of the main worker thread, which is started either from onStart or from
 * wakeUpJob when no loop is running.
 */
public class MoimService extends Service implements Runnable {

	/**
	 * True while the main loop should keep going. Any exception inside the loop, setStopRun or
	 * onDestroy sets it false, and the finally block of run() clears it so that isRunning reports
	 * false once the thread has exited.
	 */
	private boolean mRunning;
	private int mStartId;
	/**
	 * Countdown of UDP poll failures. onStart resets it to COUNT (10), and after it reaches zero
	 * it restarts at 5; each time it hits zero the error back-off is ten times longer.
	 */
	private int mErrCounter;
	/**
	 * Assigned only in onStart, so code that uses it (the contact observer, handleCommand, the
	 * workers) expects onStart to have run at least once.
	 */
	private Context _context;
	private Handler mHandler;
	/**
	 * Cached lazily by the main loop the first time the activity or chat view is available, then
	 * kept for later iterations.
	 */
	private AsyncTaskerUIListener moimListener = null;
	private AsyncTaskerUIListener chatListener = null;

	NMConfiguration conf = null;

	/**
	 * Set in onCreate and cleared in onDestroy; getInstance and the static helpers read it.
	 */
	private static MoimService instance = null;
	private static final int COUNT = 10;
	/**
	 * Used both as the delay before the main loop starts and as the default chat receive interval
	 * (3000 ms).
	 */
	private static final int TIMER_PERIOD = 3000; // milliseconds

    private PollingUDP pollingUDP;

    /**
     * Polling-interval category last applied by the main loop; it is compared with the newly
     * chosen category to decide whether the remaining wait should be cut short.
     */
    private int selectPollingInterval = 0;

	/**
	 * Written by onStart and by setNemoimAppExit, the latter only while an instance is running.
	 */
	private boolean nemoimAppExit = false;
    Thread taskThread = null;
    Thread taskThread4ChatTimer = null;

    private BatteryMonitorReceiver batteryReceiver;

    /**
     * Timestamps in milliseconds: the first gates the 10-minute linker check, the second the
     * one-minute batch sender, and the third the daily 4 o'clock harvest of file ids into
     * _subLinkerSYN.
     */
    long _lastSubLinkerCheckTime4Punch = 0;
    long _lastSubLinkerSYNTime4Loop = 0;
    long _lastSubLinkerSYNTime4Day = 0;
    /**
     * Queue of SHistory file ids waiting to be sent as linker queries, drained from the front at
     * most 20 per minute.
     */
    ArrayList<Long> _subLinkerSYN = new ArrayList<Long>();

    /**
     * Turned on at start when relay request targets exist in the database, or by wakeUpJob(-90).
     * While it is true, the main loop asks PunchClient to start a relay at most every 10 seconds.
     */
    private  boolean _bSetOnRelayRequest = false;
    /**
     * Board refresh timer: the flag is set by wakeUpJob(-98), and the time is an absolute
     * millisecond deadline after which BoardListViewLmFragment.refreshUI(95) is called.
     */
    private boolean _bSetOnTimer4Board = false;
    private long _timeNextCheck4Board = 0;
    /**
     * Absolute millisecond deadline for the next chat check, used to shorten the foreground wait.
     * Long.MAX_VALUE means there is no chat deadline.
     */
    private long _timeNextCheck4Chat = 0;
    /**
     * Punch window: wakeUpJob(-91) sets the flag and a deadline 20 seconds ahead, during which the
     * loop repeats chat login every 5 seconds.
     */
    private boolean _bSetOnTimer4Punch = false;
    private long _lCheckTime4Punch = 0;

    /**
     * Upper bound in milliseconds between chat receive checks while a chat room is open;
     * setCheckIntervalChatRecvMsg can change it.
     */
    private int _checkInterval4ChatRecvMsg = TIMER_PERIOD;

    /**
     * Array copy of the tracked DownloadManager ids, rebuilt from the list on every change. The
     * chat-timer thread reads only this array, which is replaced as a whole rather than edited.
     */
    private long[] _checkDownloadManagerIds = null;
    private ArrayList<Long> _checkDownloadManagerIdsList = new ArrayList<Long>();
    private DownloadManager _downloadManager = null;

    /**
     * Monitor the main loop waits on. wakeUpJob sets a flag under it and notifies it to end the
     * wait early.
     */
    private Object _waitJobObject = new Object();
    /**
     * Generic wakeup request from wakeUpJob. When it is set, the next wait is capped at one second
     * or skipped.
     */
    private boolean _bSetWakeup = false;

    /**
     * Set once a members validity check has been sent. It resets to false when the persisted
     * jiinCheckTime is more than an hour old.
     */
    private boolean bCheckedJiinValidity = false;

	/**
	 * Returns null before onCreate and after onDestroy, so callers must check the result.
	 */
	public static MoimService getInstance()
	{
		return instance;
	}

	/**
	 * Registers a contacts observer (including descendant URIs) and a battery receiver for three
	 * system actions plus one app-defined action. Both are removed in onDestroy.
	 */
	public void onCreate() {
		Log.e("MoimService", "Service Created.");
		super.onCreate();
		mRunning = false;
		// Published before the receivers are registered, so callbacks can already reach the
		// service through getInstance.
		instance = this;
		this.nemoimAppExit = false;
		conf = NMConfiguration.getInstance(this);

        // The observer's Handler is created on the thread running onCreate, so onChange is
        // delivered to that thread's looper.
        mObserver = new NearbigContactObserver();
        getApplicationContext().getContentResolver().registerContentObserver(
                ContactsContract.Contacts.CONTENT_URI, true, mObserver);

        batteryReceiver = new BatteryMonitorReceiver();
        IntentFilter localIntentFilter = new IntentFilter();
        localIntentFilter.addAction(Intent.ACTION_BATTERY_CHANGED);
        localIntentFilter.addAction(Intent.ACTION_POWER_CONNECTED);
        localIntentFilter.addAction(Intent.ACTION_POWER_DISCONNECTED);
        localIntentFilter.addAction("com.melrenia.BatteryMonitorReceiver.CHANGE_BATTERY_SETTING");
        registerReceiver(batteryReceiver, localIntentFilter);

	}

    private NearbigContactObserver mObserver;
    /**
     * Reacts to contact changes by asking MoimReceiver to check the address book. It does nothing
     * while uopk is not positive or sync.slow is 0, and it stays quiet for self-caused changes or
     * while the app's activity is on top.
     */
    private class NearbigContactObserver extends ContentObserver {
        public NearbigContactObserver() {
            super(new Handler());
        }
        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            // A uopk of zero or less is treated as "no account yet", the same test that pauses the
            // main loop in run().
            if(conf.getUOPK()>0){
                boolean quiet = selfChange;
                // While the app is in front the broadcast is suppressed, so edits made during use
                // do not trigger another address-book check.
                if( AndroidTools.isTopActivity(_context, "com.melrenia.nearbig")){
                    quiet = true;
                }
                // The sync.slow property also gates the whole main loop. When it is 0, contact
                // changes are ignored here as well.
                int syncslow = PropertyUtil.getInstance(_context).getPropertyInt("sync.slow", 0);
                if(syncslow != 0){
                    // jiin addr sync check
                    if(!quiet){
                        // The checkaddrbook property is stored before the broadcast goes out, so
                        // it is already set when the receiver runs.
                        PropertyUtil.getInstance(_context).setPropertyInt("checkaddrbook", 1);
                        Intent it = new Intent(_context.getString(R.string.BCMSG_CheckAddrbook));
                        it.setClass(_context, MoimReceiver.class);
                        MoimService.this.sendBroadcast(it);
                    }
                }
            }
        }
    }

	/**
	 * Called on every start request. It resets the error counter and context each time, but it
	 * only acts when the configuration reports itself available.
	 */
	public void onStart(Intent intent, int startId) {
        Log.i("MoimService", "Service startId = " + startId);
		mStartId = startId;
		mErrCounter = COUNT;
		_context = this;

		if(conf.available == true) 
		{

			NeMoimActivity.setContextAss(this);

            // Any relay request target rows (fetchRelayRequestTarget with 2) turn on the relay
            // attempts in the main loop; the cursor is closed as soon as it has been counted.
            Cursor c = MoimDBAdapter.getInstance(this).fetchRelayRequestTarget(2);
            _bSetOnRelayRequest = (c.getCount() > 0) ? true : false;
            c.close();


			// The poller is built once and reused across later start requests. run() repeats this
			// check because wakeUpJob can start the thread before onStart has run.
			if ( pollingUDP == null ) {
				pollingUDP = new PollingUDP(ServerInfo.POOLING_SVR
                        , 30001
                        , "DIEKLKJLSKJEIFTH"
                        , conf.getUDPK());
            }

			
			// The mRunning guard prevents a second main thread when the service is started again
			// while already running.
			if(mRunning == false)
			{
				mRunning = true;
				taskThread = new Thread(this);
				taskThread.start();
			}
			
			nemoimAppExit = false;

            // Sends presence command 401 to MoimReceiver. The same code is used by Job kind 8 in
            // run() to re-register presence.
            Intent it = new Intent(_context.getString(R.string.BCMSG_PRS_ACTION));
            it.setClass(_context, MoimReceiver.class);
            it.putExtra("_PRS_CMD_", 401);
            sendBroadcast(it);

            // Called directly with only the command name, so inside handleCommand from is 0 and
            // targetUdpk is 0.
            _ncbinder.handleCommand(_context.getString(R.string.BCMSG_P2PLOGIN));
		}
	}

	/**
	 * Stops the main thread with the flag plus an interrupt, and the chat timer with its exit flag
	 * plus an interrupt. The static instance is cleared and the battery receiver unregistered
	 * before the superclass runs.
	 */
	public void onDestroy() {

		Log.d("MoimService", "onDestroy");

        if(mObserver != null ){
            getContentResolver().unregisterContentObserver(mObserver);
        }

		// Clearing the flag first means the loop condition fails even if the interrupt is
		// swallowed by one of the loop's empty catch blocks around sleep or wait.
		mRunning = false;
		if (taskThread != null) {
			taskThread.interrupt();
		}
		taskThread = null;

        // The exit flag ends the do-while in _workerChatTimer even when the interrupt arrives
        // outside its wait call.
        _mExitChatTimer = true;
        if (_threadChatTimer  != null) {
            _threadChatTimer.interrupt();
        }
        _threadChatTimer = null;


		instance = null;

        if( batteryReceiver != null ){
            unregisterReceiver(batteryReceiver);
            batteryReceiver  = null;
        }

		super.onDestroy();
	}

	/**
	 * True only when an instance exists and its loop flag is set. Because run() clears the flag in
	 * finally, a dead main thread reads as not running.
	 */
	public static boolean isRunning() {
		return (instance != null && instance.mRunning == true);
	}

	/**
	 * Only clears the flag without interrupting, so the loop ends after its current wait, which
	 * can last up to the chosen polling interval.
	 */
	public void setStopRun() {
		this.mRunning = false;
	}

	/**
	 * Has no effect when no instance exists or its loop is not running.
	 */
	public static void setNemoimAppExit(boolean touched) {

		if(instance != null)
		{
			if(instance.isRunning() == true) 
			{
				instance.nemoimAppExit = touched;
			}
		}

	}

    /**
     * Takes seconds and stores milliseconds; values of 2 or less are ignored. For example, 5 gives
     * 5000 ms, which then caps the adaptive chat check interval in run().
     */
    public void setCheckIntervalChatRecvMsg(int seconds) {
        if( seconds > 2 ){
            _checkInterval4ChatRecvMsg = seconds * 1000;
        }
    }

    /**
     * Unboxes the id list into a new array of the same size. An empty list gives a zero-length
     * array, which the chat timer skips.
     */
    private long[] toPrimitiveLongDM() {
        long [] re = new long[_checkDownloadManagerIdsList.size()];
        int i = 0;
        for (Long id : _checkDownloadManagerIdsList ) {
            re[i++] = id;
        }
        return re;
    }

    /**
     * Seeds tracking with the DownloadManager id in column 1 of up to 500 SHistory rows
     * (fetchSHistory with 500, 0), skipping duplicates. run() calls it once before entering its
     * loop.
     */
    public void initDownloadCheck(MoimDBAdapter dba) {
        final Cursor c = dba.fetchSHistory(500, 0);
        // The loop starts without moveToFirst, so it relies on fetchSHistory returning a cursor
        // already positioned on its first row.
        while (!c.isAfterLast()) {
            long id = c.getLong(1);
            if(!_checkDownloadManagerIdsList.contains(id)) {
                _checkDownloadManagerIdsList.add(id);
            }
            c.moveToNext();
        }
        c.close();

        // convert the id list to a primitive array
        _checkDownloadManagerIds = toPrimitiveLongDM();

        // This is the only assignment of the manager. Before it runs,
        // resetDownloadCheck4WifiOption does nothing and the chat timer has no ids to query.
        _downloadManager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
    }

    /**
     * Duplicates are ignored, but the chat timer is woken in every case so progress polling starts
     * promptly.
     */
    public void addDownloadCheck(long id) {
        if(!_checkDownloadManagerIdsList.contains(id)) {
            _checkDownloadManagerIdsList.add(id);
            _checkDownloadManagerIds = toPrimitiveLongDM();
        }
        wakeUpChatTimer(0);
    }

    /**
     * The array is rebuilt and the board refreshed only when the id was actually tracked. The
     * refresh happens only if the main activity is on tab 0 and the board fragment exists.
     */
    public void removeDownloadCheck(long id) {
        if(_checkDownloadManagerIdsList.remove(Long.valueOf(id))) {
            _checkDownloadManagerIds = toPrimitiveLongDM();

            if( (NeMoimActivity.getInstance() != null) && (NeMoimActivity.getInstance().getCurrentTab()==0) ) {
                if( BoardListViewLmFragment.getInstance() != null ){
                    BoardListViewLmFragment.getInstance().refreshUI(20, "500");
                }
            }
        }
    }

    /**
     * Every SHistory download not currently running is removed from DownloadManager and queued
     * again under the current wifi-only setting. The new id is stored in sgseq and tracked; a
     * running download keeps its id and stays tracked.
     */
    public void resetDownloadCheck4WifiOption() {
        // Tracking is rebuilt from scratch: each id kept below is added back through
        // addDownloadCheck, which also rebuilds the array and wakes the chat timer.
        _checkDownloadManagerIdsList.clear();
        if( _downloadManager != null ) {
            // A setting value of 1 means new download requests are restricted to wifi.
            boolean wifiOnly = (NMConfiguration.getInstance(this).getSFileWifiOnly()==1) ? true : false;
            final DownloadManager.Query query = new DownloadManager.Query();
            Cursor cursor = _downloadManager.query(query);
            // SHistory is walked only when DownloadManager reports at least one download of any
            // kind.
            if( cursor != null && cursor.getCount() > 0 ) {
                cursor.moveToFirst();
                final Cursor c = MoimDBAdapter.getInstance(this).fetchSHistory(500, 0);
                while (!c.isAfterLast()) {
                    long shid = c.getLong(0);
                    long dmid = c.getLong(1);
                    String downUrl = c.getString(2);
                    String fileName = c.getString(3);
                    // The stored type is offset by 10 before being passed on. For example, a
                    // stored 12 is passed to addDownloadTask as 2.
                    int ctype = c.getInt(4)-10;
                    // The same Query object is reused; setFilterById replaces its filter on each
                    // row, so each lookup covers only this row's id.
                    query.setFilterById(dmid);
                    Cursor dc = _downloadManager.query(query);
                    int columnIndex = dc.getColumnIndex(DownloadManager.COLUMN_STATUS);
                    // A missing DownloadManager row gives status 0. That is not STATUS_RUNNING, so
                    // the download is removed and queued again.
                    int status = dc.moveToFirst() ? dc.getInt(columnIndex) : 0;
                    dc.close();
                    if( status != DownloadManager.STATUS_RUNNING ) {
                        _downloadManager.remove(dmid);
                        dmid = AndroidTools.addDownloadTask(this, ctype, downUrl, fileName, wifiOnly);
                        // Only a positive new id is written back to the row's sgseq column and
                        // tracked; a non-positive result leaves the row as it was.
                        if(dmid > 0) {
                            final ContentValues initialValues = new ContentValues();
                            initialValues.put("sgseq", dmid);
                            MoimDBAdapter.getInstance(this).updateAnyTable("SHistory",
                                    "_id=" + shid, null, initialValues);
                            addDownloadCheck(dmid);
                        }
                    } else {
                        addDownloadCheck(dmid);
                    }
                    c.moveToNext();
                }
                c.close();
            }
            cursor.close();
        }
    }

    /**
     * Sends a generic wakeup; -1 matches none of the special codes in wakeUpJob.
     */
    public void wakeUpJob() {
        wakeUpJob(-1, 0);
    }

    /**
     * Codes for from: -98 arms the board timer at the absolute wakeUpTime, -91 opens a 20-second
     * punch window, -90 enables relay attempts, and any other value requests a generic wakeup. The
     * notify ends the main loop's current wait.
     */
    public void wakeUpJob(int from, long wakeUpTime) {
		// When the loop is not running, a fresh thread is started and from and wakeUpTime are
		// dropped.
		if( !isRunning() ) {
				mRunning = true;
				taskThread = new Thread(this);
				taskThread.start();
		} else {
            synchronized(_waitJobObject) {
                if( from == -98 ) {
                    _bSetOnTimer4Board = true;
                    _timeNextCheck4Board = wakeUpTime;
                } else if( from == -91 ) {
                    _bSetOnTimer4Punch = true;
                    _lCheckTime4Punch = System.currentTimeMillis()+20000;
                } else if( from == -90 ) {
                    _bSetOnRelayRequest = true;
                } else {
                    _bSetWakeup = true;
                }
                _waitJobObject.notify();
            }
		}
	}

	/**
	 * Each pass does the following in order: a readiness gate with back-off, a UDP poll once the
	 * previous wait is used up, a Job queue pass, timers, linker and relay housekeeping, choosing
	 * the next wait, and hourly alarm registration. An exception in most sections clears mRunning
	 * and the continue then ends the loop.
	 */
	@Override
	public void run() {
        if( pollingUDP == null ) {
            pollingUDP = new PollingUDP(ServerInfo.POOLING_SVR
                    , 30001
                    , "DIEKLKJLSKJEIFTH"
                    , conf.getUDPK());
        }

        long sleepRestTime = 0;
        // Thirty minutes, 1,800,000 ms. Past this idle time since timeWorked, a poll is forced
        // regardless of the remaining wait.
        long MAX_IDLECHECKDUR = (long)(30 * 60) * 1000;
        boolean bForceCheckPolling = false;
        try {
            // The first pass is delayed by 3 seconds after the thread starts.
            Thread.sleep(TIMER_PERIOD);
        }catch(Exception ex) {
        }
        PowerManager pm = (PowerManager)getSystemService(Context.POWER_SERVICE);
        long timeCheckRelayRequest = 0;
        long timeCheckRelayWroked = 0;
        long timeWorked = System.currentTimeMillis();
        try {
            Log.d("MoimService","MAX_IDLECHECKDUR:" + MAX_IDLECHECKDUR);
            // Presence is registered once, non-forced, each time the thread starts.
            PresenceManager.getInstance(this).registeMyPresenceInfo(false);
            MoimDBAdapter dba = MoimDBAdapter.getInstance(this);
            initDownloadCheck(dba);
            // Column indexes are looked up on the first Job query. While iJobId is still negative,
            // the pass is the first one, and only that pass purges stale jobs.
            int iJobId = -1;
            int iJobCmd = -1;
            int iJobKind = -1;
            int iJobData = -1;
            long _netValidCheckSleepTime = 0;
            long lastCheckedChatMsgId = 0;
            long _tLastWorkedTime = 0;
            // The presence retry timer starts at thread start, so the first retry check comes five
            // minutes later.
            long _lastCheckedRegisteMyPresenceInfo = System.currentTimeMillis();
            long _lastMoimscheduleAlarmAddTime = 0;
			while ( !Thread.currentThread().isInterrupted() && mRunning )
			{
                int newJobCnt = 0;
				try {
                    int syncslow = PropertyUtil.getInstance(_context).getPropertyInt("sync.slow", 0);
                    // When the network is down, sync.slow is 0 or there is no account, the pass is
                    // skipped with a growing sleep: 1 s, then 2 s, and so on up to 10 s, after
                    // which it stays at 10 s. The continue skips the Job queue too.
                    if( !isNetworkAvailable() || (syncslow == 0) || (conf.getUOPK() <= 0) ) {
                        // back off while the network or account is not ready
                        if( _netValidCheckSleepTime < (10 * 1000) )
                            _netValidCheckSleepTime += 1 * 1000;
                        try {
                            Thread.sleep(_netValidCheckSleepTime);
                        }catch(Exception ex) {
                        }
                        continue;
                    }
                    // The first pass that gets through the gate resets the back-off, so the next
                    // outage starts again at one second.
                    if( _netValidCheckSleepTime > 0 )
                        _netValidCheckSleepTime = 0;
                    long currentTime = System.currentTimeMillis();
                    // A poll happens only when less than 100 ms of the previous wait remain, or
                    // when the 30-minute idle limit forces it.
                    boolean bSleep = (sleepRestTime >= 100) ? true : false;
                    if( (currentTime - timeWorked) > MAX_IDLECHECKDUR ) {
                        bForceCheckPolling = true;
                        sleepRestTime = 0;
                    }
                    if( !bSleep || bForceCheckPolling ) {
                        sleepRestTime = 0;
                        try {
                            if (moimListener == null && NeMoimActivity.getInstance() != null)
                                moimListener = NeMoimActivity.getInstance().getMoimUIListener();

                            if (chatListener == null)
                                chatListener = ChatViewActivity.getInstance();

                            // The packet is sent every poll, but checkPooling runs only once the
                            // poller holds a server reply, passing the flag string from
                            // getPollingInfo.
                            pollingUDP.sendPacket();
                            if (pollingUDP.hasReceivedServerInfo()) {
                                checkPooling(pollingUDP.getPollingInfo());
                            }
                        } catch (SocketException socketexception) {
                            // Back-off after a socket failure: getPollingInteval() seconds
                            // normally, ten times that whenever the counter reaches zero. For
                            // example, an interval of 3 gives 3 s, or 30 s on every fifth failure
                            // once the first ten are used. A sleep interrupted here propagates to
                            // the outer catch and stops the loop.
                            if (--mErrCounter == 0) {
                                mErrCounter = 5;
                                Thread.sleep(pollingUDP.getPollingInteval() * 10000);
                            } else {
                                Thread.sleep(pollingUDP.getPollingInteval() * 1000);
                            }
                            sleepRestTime = 0;
                        } catch (IOException ioexception) {
                            if (--mErrCounter == 0) {
                                mErrCounter = 5;
                                Thread.sleep(pollingUDP.getPollingInteval() * 10000);
                            } else {
                                Thread.sleep(pollingUDP.getPollingInteval() * 1000);
                            }
                            sleepRestTime = 0;
                        } catch (Exception e) {
                            e.printStackTrace();
                            if (--mErrCounter == 0) {
                                mErrCounter = 5;
                                Thread.sleep(pollingUDP.getPollingInteval() * 10000);
                            } else {
                                Thread.sleep(pollingUDP.getPollingInteval() * 1000);
                            }
                            sleepRestTime = 0;
                        }
                    }
				} catch (Exception e) {
					// Errors thrown from the gate or from the back-off sleeps land here. Clearing
					// the flag makes the continue end the loop at its condition check.
					mRunning = false;
					e.printStackTrace();
					continue;
				}

                // The Job queue and timers are handled only while some network is connected; the
                // linker and relay section below runs regardless.
                if( isNetworkAvailable() ){
                    Cursor c = null;
                    try {
                        if( iJobId < 0 ){
                            // On the first pass only, finished jobs (status 1), jobs tried more
                            // than twice, and jobs registered over two days ago (regat in seconds,
                            // 172,800 s) are deleted.
                            dba.deleteAnyTable("Job"
                                    , "status=1"
                                            +" OR " + "ntry>2"
                                            +" OR " + "regat" + " < " + ((System.currentTimeMillis()/1000)-(2*24*60*60))
                                    ,null);
                        }
                        // The number of jobs per pass is 1 in the foreground with the screen on, 5
                        // in the foreground with the screen off, and 10 in the background.
                        int limitJob = 1;
                        if( NearBigApplication.isForground() ) {
                            if( !pm.isScreenOn() ){
                                limitJob = 5;
                            }
                        }else{
                            limitJob = 10;
                        }

                        c = dba.getJob(-1, limitJob);
                        if( iJobId < 0 ){
                            iJobId = c.getColumnIndex("_id");
                            iJobCmd = c.getColumnIndex("command");
                            iJobKind = c.getColumnIndex("kind");
                            iJobData = c.getColumnIndex("jobdata");

                        }
                        if (c.getCount() > 0) {
                            while ( !c.isAfterLast() ) {
                                long jobId = c.getLong(iJobId);
                                int jobCommand = c.getInt(iJobCmd);
                                int jobKind = c.getInt(iJobKind);
                                String jobData = c.getString(iJobData);

                                // For kind 0 (chat), command 0 with an open room fetches for that
                                // room; any other command goes to the worker with its jobData and
                                // jobId. After launching, every queued kind 0 command 0 job is
                                // deleted, so duplicate sync requests collapse into this one.
                                if( (jobKind == 0) ) {
                                    if(DoChatNetWorker.canWork()) {
                                        ChatRoomInfo roomInfo = null;
                                        if (ChatViewActivity.getInstance() != null)
                                            roomInfo = ChatViewActivity.getInstance().getChatRoomInfo();
                                        if( (jobCommand == 0) && (roomInfo != null) ) {
                                            if (Build.VERSION.SDK_INT >= 11)
                                                new DoChatNetWorker(this, ChatViewActivity.getInstance(), false, roomInfo, false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, Integer.toString(jobCommand), roomInfo.getRoomNum());
                                            else
                                                new DoChatNetWorker(this, ChatViewActivity.getInstance(), false, roomInfo, false).execute(Integer.toString(jobCommand), roomInfo.getRoomNum());
                                        } else {
                                            if (Build.VERSION.SDK_INT >= 11)
                                                new DoChatNetWorker(this, null, false, null, jobId).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, Integer.toString(jobCommand), jobData);
                                            else
                                                new DoChatNetWorker(this, null, false, null, jobId).execute(Integer.toString(jobCommand), jobData);
                                        }
                                        // drop queued chat sync jobs
                                        dba.deleteAnyTable("Job", "kind=0"
                                                +" AND "+ "command= 0",null);
                                    } else {
                                        // worker busy: stop processing jobs for now
                                        break;
                                    }
                                } else if( jobKind == 1 ) {
                                    // Kind 1 (moim) and kind 4 (jiin) jobs are handed to their
                                    // worker together with jobId; unlike the kinds below, this
                                    // loop does not mark them done.
                                    if(DoMoimNetWorker.canWork()) {
                                        if (Build.VERSION.SDK_INT >= 11)
                                            new DoMoimNetWorker(this, null, false, jobId).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, Integer.toString(jobCommand), jobData);
                                        else
                                            new DoMoimNetWorker(this, null, false, jobId).execute(Integer.toString(jobCommand), jobData);
                                    } else {
                                        break;
                                    }
                                } else if( jobKind == 4 ) {
                                    if(DoJiinNetWorker.canWork()) {
                                        if (Build.VERSION.SDK_INT >= 11)
                                            new DoJiinNetWorker(this, null, false, jobId).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, Integer.toString(jobCommand), jobData);
                                        else
                                            new DoJiinNetWorker(this, null, false, jobId).execute(Integer.toString(jobCommand), jobData);
                                    } else {
                                        break;
                                    }
                                } else if( (jobKind == 8) ) {
                                    // Kind 8 is presence: command 401 re-registers, and command
                                    // 402 queries the users listed in jobData and then asks the
                                    // refresh listener for UI code 22.
                                    if( jobCommand == 401 ) {
                                        PresenceManager.getInstance(this).registeMyPresenceInfo(false);
                                    } else if( jobCommand == 402 ){
                                        PresenceManager.getInstance(this).queryUsers(jobData);

                                        if( NMConfiguration.getInstance(_context).getRefreshListener() != null) {
                                            NMConfiguration.getInstance(_context).getRefreshListener().refreshUI(22, "100");
                                        }
                                    }
                                    dba.setDoneJob(jobId);
                                } else if( jobKind == 10 ) {
                                    // The emoticon jobData has the form "a_b" and is passed as
                                    // ("b", "a"); without an underscore it is passed as (jobData,
                                    // ""). The job is marked done even if the download throws.
                                    String[] emo = jobData.split("_");
                                    AttachFileRequest fileReq = null;
                                    try {
                                        fileReq = new AttachFileRequest(_context, false, "DIEKLKJLSKJEIFTH");
                                        if( emo.length > 1 ) {
                                            fileReq.setDownloadEmoticon(emo[1],emo[0]);
                                        } else {
                                            fileReq.setDownloadEmoticon(emo[0],"");
                                        }
                                        fileReq.doWork(false);
                                    }catch(Exception ex) {
                                        Log.d("MoimService","Exception:"+ex);
                                        ex.printStackTrace();
                                    }finally {
                                        fileReq.forceDisconnect();
                                    }
                                    dba.setDoneJob(jobId);
                                } else if( jobKind == 15 ) {
                                    // Kind 15 SET_SFIEAUTO builds a
                                    // "fid;<failedPunchIDs><alternateProfileCode>%" entry for each
                                    // fetchSHistory(-16, 0) row. When any entry exists, it resets
                                    // download rows (updown 0) at status -2 to status 0, sends the
                                    // accept request, triggers P2P login and refreshes the UI with
                                    // code 20.
                                    if( jobData != null && jobData.equals("SET_SFIEAUTO")) {
                                        Cursor fc = dba.fetchSHistory(-16, 0);
                                        final StringBuilder sbSF = new StringBuilder();
                                        final int idxId = fc.getColumnIndex("_id");
                                        final int idxFileID = fc.getColumnIndex("fileId");
                                        final int idxTargetUdpk = fc.getColumnIndex("targetUdpk");
                                        final int idxAlternateProfileCode = fc.getColumnIndex("alternateProfileCode");
                                        // Like initDownloadCheck, this loop relies on
                                        // fetchSHistory returning a cursor already on its first
                                        // row.
                                        while (!fc.isAfterLast()) {
                                            fc.getLong(idxId);
                                            long fid = fc.getLong(idxFileID);
                                            long targetUdpk = fc.getLong(idxTargetUdpk);
                                            int alternateProfileCode = fc.getInt(idxAlternateProfileCode);
                                            sbSF.append(fid).append(";").append(PresenceManager.getInstance(this).getFailedPunchIDs(targetUdpk)).append(alternateProfileCode).append("%");
                                            fc.moveToNext();
                                        }
                                        fc.close();
                                        if (sbSF.length() > 0) {
                                            final ContentValues initialValues = new ContentValues();
                                            initialValues.put("status", 0);
                                            dba.updateAnyTable("SHistory", "updown=0"
                                                    + " AND " + "status=-2"
                                                    , null, initialValues);
                                            ChatProtocolHelper.requestAcceptSharedFile(sbSF.toString(), true, false);

                                            _ncbinder.handleCommand(_context.getString(R.string.BCMSG_P2PLOGIN));
                                            RefreshUIListener l = NMConfiguration.getInstance(this).getRefreshListener();
                                            if (l != null)
                                                l.refreshUI(20, "-1");

                                        }
                                    }
                                    dba.setDoneJob(jobId);
                                } else if( jobKind == 999 ) {
                                    if (jobData != null) {
                                        // Kind 999 ALL_MOIM_INFO_CHECK fans out one new kind 1,
                                        // command 304, priority 3 job per accepted Moim gpk,
                                        // carrying a get-moim-info request with scmode "0". Later
                                        // passes run these through DoMoimNetWorker.
                                        if (jobData.equals("ALL_MOIM_INFO_CHECK")) {
                                            final StringBuilder sb = new StringBuilder();
                                            sb.append("SELECT ")
                                                    .append("gpk")
                                                    .append(" FROM ")
                                                    .append("Moim")
                                                    .append(" WHERE ")
                                                    .append("status").append("=")
                                                    .append(MoimDBAdapter.MoimColumns.STATUS_ACCEPTED);
                                            Cursor tc = dba.queryAnyTable(sb.toString(), null);
                                            if (tc.getCount() > 0) {
                                                tc.moveToFirst();
                                                while (!tc.isAfterLast()) {
                                                    final String strGpk = tc.getString(0);
                                                    MoimRequest req = MoimProtocolHelper.getRequest(MoimRequest.IMODE_MOIM_GET_MOIMINFO);
                                                    req.setParam(MoimRequest.getKey(MoimParams.KEY_MOIMGPK), strGpk);
                                                    req.setParam(MoimRequest.getKey(MoimParams.KEY_SCMODE), "0");
                                                    String jobdata = req.toParamString();
                                                    long ctime = System.currentTimeMillis() / 1000;
                                                    final ContentValues initialValues = new ContentValues();
                                                    initialValues.put("command", 304);
                                                    initialValues.put("kind", 1);
                                                    initialValues.put("priority", 3);
                                                    initialValues.put("jobdata", jobdata);
                                                    initialValues.put("regat", ctime);
                                                    dba.insertAnyTable("Job", initialValues);

                                                    tc.moveToNext();
                                                }
                                            }
                                            tc.close();
                                        }
                                    }
                                    dba.setDoneJob(jobId);
                                }

                                // Each row reached here has its try count raised. Combined with
                                // the ntry>2 purge, a job survives at most three counted tries
                                // before the next thread start removes it.
                                dba.updateJobTryCount(jobId);
                                c.moveToNext();

                                // A 100 ms pause between jobs spaces out the worker launches.
                                try {
                                    Thread.sleep(100);
                                }catch(Exception ex) {
                                }
                            }
                            c.close();
                            // New jobs still queued after the pass cap the coming wait at one
                            // second, so the queue drains quickly.
                            newJobCnt = dba.countNewJob();
                        } else {
                            c.close();
                        }
                    } catch (Exception e) {

                        // Unlike the other sections, a queue error is only logged and the loop
                        // keeps running.
                        Log.w("MoimService", e);
                        if( c != null && !c.isClosed() ) {
                            c.close();
                        }
                    }

                    try {
                        // When the board deadline has passed, refreshUI(95) reports whether the
                        // timer should stay armed, and if so the fragment supplies the next
                        // deadline.
                        if( _bSetOnTimer4Board && (System.currentTimeMillis() >= _timeNextCheck4Board)
                                && (BoardListViewLmFragment.getInstance() != null) ) {
                            _bSetOnTimer4Board = BoardListViewLmFragment.getInstance().refreshUI(95);
                            if( _bSetOnTimer4Board ) {
                                _timeNextCheck4Board = BoardListViewLmFragment.getInstance().getCheckTime4TimerSet();
                            }
                        }

                        // While a chat room is open, chat login runs (throttled to once per 500 ms
                        // by the binder) and the next check adapts to message rate. For example,
                        // 10 new messages in 5000 ms give 500, raised to the 2000 ms floor; with
                        // no new messages the full interval is used.
                        if( ChatViewActivity.isActivie() ) {
                            ChatViewActivity.getInstance().getChatRoomInfo();
                            _ncbinder.handleCommand(_context.getString(R.string.BCMSG_CHAT_LOGIN));
                            long chatMsgIdDiff = NMConfiguration.getInstance(this).getSyncChatSEQ() - lastCheckedChatMsgId;
                            lastCheckedChatMsgId = NMConfiguration.getInstance(this).getSyncChatSEQ();
                            long workTimeDiff = System.currentTimeMillis() - DoChatNetWorker.getLastWorkedTime();
                            long speedChatMillis = Math.max((chatMsgIdDiff==0) ? _checkInterval4ChatRecvMsg : Math.min(workTimeDiff/chatMsgIdDiff,_checkInterval4ChatRecvMsg),2000);
                            _timeNextCheck4Chat = System.currentTimeMillis() + speedChatMillis;
                        } else if( _bSetOnTimer4Punch ) {
                            if( _lCheckTime4Punch > System.currentTimeMillis() ) {
                                _ncbinder.handleCommand(_context.getString(R.string.BCMSG_CHAT_LOGIN));
                                _timeNextCheck4Chat = System.currentTimeMillis() + 5000;
                            } else {
                                _bSetOnTimer4Punch = false;
                                _lCheckTime4Punch = 0;
                            }
                        } else {
                            _timeNextCheck4Chat = Long.MAX_VALUE;
                        }
                        // Throttles itself to once per hour after setup step 9, so calling it
                        // every pass is cheap.
                        checkJiinValidity();
                        // check presence registration retry every 5 minutes.
                        if( (System.currentTimeMillis() - _lastCheckedRegisteMyPresenceInfo) > (5 * 60 * 1000)) {
                            // The five-minute timestamp is updated only when PresenceManager
                            // returns an instance; the forced registration runs on
                            // NeCommandTasker, off this thread.
                            if( PresenceManager.getInstance(this) != null ) {
                                if (PresenceManager.getInstance(this).needRetryRegisteMyPresenceInfo()) {
                                    if (Build.VERSION.SDK_INT >= 11)
                                        new NeCommandTasker().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "_regPRSForce");
                                    else
                                        new NeCommandTasker().execute("_regPRSForce");
                                }
                                _lastCheckedRegisteMyPresenceInfo = System.currentTimeMillis();
                            }
                        }
                    } catch (Exception e) {
                        mRunning = false;
                        e.printStackTrace();
                        continue;
                    }
                }

                // SUB LINK CHECK
                try {
                    // Every 10 minutes, P2P login runs with from "95" when the linker can
                    // download. Because 95 lies outside 1 to 4, handleCommand never sends the "no
                    // related user" request for it.
                    if( (System.currentTimeMillis() - _lastSubLinkerCheckTime4Punch) > (10 * 60 * 1000)) {
                        _lastSubLinkerCheckTime4Punch = System.currentTimeMillis();
                        if( PunchClient.getInstance(_context).isSFLinkerDownloadable() ) {
                            _ncbinder.handleCommand(_context.getString(R.string.BCMSG_P2PLOGIN),"95");
                        }
                        final Calendar now = Calendar.getInstance();
                        final int nHour = now.get(Calendar.HOUR_OF_DAY);
                        // During hour 4 and more than 86,000,000 ms (about 23.9 hours) after the
                        // last harvest, up to 1000 distinct linked file ids of SHistory rows with
                        // STATUS below 6 are queued. Since the timestamp starts at 0, the first 4
                        // o'clock hour after start always qualifies.
                        if ( ( nHour == 4 ) && ((System.currentTimeMillis() - _lastSubLinkerSYNTime4Day) > 86000000L) ) {// about once a day
                            _lastSubLinkerSYNTime4Day = System.currentTimeMillis();
                            final String query = "SELECT DISTINCT fileId FROM SHistoryLinkerMap " +
                                    "WHERE fileId IN ( SELECT fileId FROM SHistory WHERE STATUS<6) " +
                                    " limit 1000";
                            final Cursor c = dba.queryAnyTable(query, null);
                            if( c.getCount() > 0 ) {
                                c.moveToFirst();
                                while (!c.isAfterLast()) {
                                    _subLinkerSYN.add(c.getLong(0));
                                    c.moveToNext();
                                }
                            }
                            c.close();
                        }
                    }
                    // At most once a minute, up to 20 queued ids are sent as one linker query,
                    // joined like "11%12%".
                    if( ((System.currentTimeMillis() - _lastSubLinkerSYNTime4Loop) > (1 * 60 * 1000)) && (_subLinkerSYN.size() > 0) ) {
                        _lastSubLinkerSYNTime4Loop = System.currentTimeMillis();
                        StringBuilder sbFids = new StringBuilder();
                        for( int i=0;i<20;i++ ) {
                            if (_subLinkerSYN.size() > 0) {
                                sbFids.append(_subLinkerSYN.remove(0)).append("%");
                            }else{
                                break;
                            }
                        }
                        if (sbFids.length() > 0) {
                            if (Build.VERSION.SDK_INT >= 11)
                                new DoChatNetWorker(this.getApplicationContext(), ChatViewActivity.getInstance(), false, null, false)
                                        .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, Integer.toString(ChatRequest.IMODE_SFILE_QUERY_LINKER), sbFids.toString());
                            else
                                new DoChatNetWorker(this.getApplicationContext(), ChatViewActivity.getInstance(), false, null, false)
                                        .execute(Integer.toString(ChatRequest.IMODE_SFILE_QUERY_LINKER), sbFids.toString());
                        }

                    }

                    // When the chat worker has not run for 30 minutes, a chat receive-message job
                    // is added to the queue.
                    if( ( (System.currentTimeMillis() - DoChatNetWorker.getLastWorkedTime()) > (1000 * 60 * 30) ) ) {
                        String jobdata = ChatProtocolHelper.getRequest(ChatRequest.IMODE_CHAT_RECVMSG, false).toParamString();
                        MoimDBAdapter.getInstance(_context).addJob(ChatRequest.IMODE_CHAT_RECVMSG,0, 4, jobdata);
                    }

                    NMConfiguration.getInstance(_context).getPunchState();

                    // RELAY REQUEST.
                    if( ( System.currentTimeMillis() - timeCheckRelayRequest) > (1000 * 60 * 5) ) {
                        timeCheckRelayRequest = System.currentTimeMillis();
                    }

                    // While relay is requested, a relay start is attempted at most every 10
                    // seconds.
                    if( _bSetOnRelayRequest && ((System.currentTimeMillis() - timeCheckRelayWroked) > 10 * 1000) ) {
                        timeCheckRelayWroked = System.currentTimeMillis();
                        PunchClient.getInstance(_context).startRelayIfValid(0);
                    }
				} catch (Exception e) {
					mRunning = false;
					e.printStackTrace();
					continue;
				}

                // CHECK THE SELECTED POOLING-INTERVAL.
                int tempSelectPollingInterval = 0;
                try {
                    // CASE 1. CHAT VIEW DISPLAYED
                    if( NearBigApplication.isForground() ) {
                        if( pm.isScreenOn() ) {
                            if (ChatViewActivity.isActivie()) {
                                tempSelectPollingInterval = PollingUDP.POLLING_INTERVAL_CHATROOM;
                            } else {
                                // CASE 2. IF NOT DISPLAY CHAT VIEW, NORMAL POOLING.
                                NeMoimActivity nemoimAct = NeMoimActivity.getInstance();
                                if (nemoimAct != null) {
                                    switch (nemoimAct.getCurrentTab()) {
                                        case 3:
                                            tempSelectPollingInterval = PollingUDP.POLLING_INTERVAL_CHATLIST;
                                            break;
                                        case 4:
                                        case 10:
                                        default:
                                            tempSelectPollingInterval = PollingUDP.POLLING_INTERVAL_NOT_CHATTAB;
                                            break;
                                    }
                                } else {
                                    tempSelectPollingInterval = PollingUDP.POLLING_INTERVAL;
                                }
                            }
                        }else{
                            tempSelectPollingInterval = PollingUDP.POLLING_INTERVAL_BACKGROUND;
                        }
                    } else {
                        //CASE 3. not in foreground
                        if( NeMoimActivity.getInstance() != null )
                            tempSelectPollingInterval = PollingUDP.POLLING_INTERVAL_BACKGROUND;
                        else
                            tempSelectPollingInterval = PollingUDP.POLLING_INTERVAL_EXIT;
                    }

				    // The interval in seconds, converted to milliseconds, less 500 ms. For
				    // example, 5 gives 4500 ms.
				    long tempSleepTime = pollingUDP.getPollingInteval(tempSelectPollingInterval) * 1000;
                    tempSleepTime -= 500;

                    // A new wait cycle starts only after the previous one has been used up.
                    if(sleepRestTime <= 0 )
                        sleepRestTime = tempSleepTime;

                    // When the category changed and the remaining wait is longer than the new
                    // interval, the remaining wait is zeroed so the next pass polls at once. The
                    // new category is stored only on this path.
                    if(tempSelectPollingInterval != selectPollingInterval && sleepRestTime > tempSleepTime) {
                        selectPollingInterval = tempSelectPollingInterval;
                        sleepRestTime = 0;
                    } else {
                        //CASE 4. this is front
                        long waitTime = sleepRestTime;
                        // In the foreground, the wait is capped at 30 s and at the board and chat
                        // deadlines, with a 100 ms floor. A board deadline already past turns
                        // negative and is lifted to 100 ms; a chat deadline already past is
                        // ignored.
                        if(NearBigApplication.isForground()){
                            waitTime = Math.min(waitTime,30 * 1000);

                            // wake up timer use.
                            long waitTime4Board = Long.MAX_VALUE;
                            if( _bSetOnTimer4Board && (BoardListViewLmFragment.getInstance() != null) ){
                                waitTime4Board = _timeNextCheck4Board - System.currentTimeMillis();
                                if( waitTime4Board == 0 )
                                    waitTime4Board = 100;
                            }

                            long waitTime4Chat = _timeNextCheck4Chat - System.currentTimeMillis();
                            if( waitTime4Chat ==  0 )
                                waitTime4Chat = 100;
                            else if( waitTime4Chat <  0 )
                                waitTime4Chat =Long.MAX_VALUE;
                            waitTime = Math.max(Math.min(waitTime, Math.min(waitTime4Board, waitTime4Chat)), 100);
                        }

                        // While a relay is alive, the loop wakes at least every 10 seconds.
                        if( (PunchClient.getInstance(null) != null) && PunchClient.getInstance(null).isRelayAlive() ) {
                            waitTime = Math.min(waitTime,10 * 1000);
                        }

                        // A wakeup requested within one second of the last finished pass caps the
                        // wait at 1 s. A wakeup that arrives later leaves the flag set, and the
                        // wait below is skipped entirely.
                        if( _bSetWakeup && ((System.currentTimeMillis() - _tLastWorkedTime) < 1000) ) {
                            _bSetWakeup = false;
                            waitTime = Math.min(waitTime,1000);
                        }

                        if( newJobCnt > 0  )
                            waitTime = Math.min(waitTime,1000);

                        // The wait ends early on a notify from wakeUpJob, and only the time
                        // actually waited is subtracted, so the remaining wait carries over to the
                        // next pass.
                        if (waitTime >= 0 && !_bSetWakeup )
                        {
                            long st = System.currentTimeMillis();
                            try {
                                synchronized(_waitJobObject) {
                                    _waitJobObject.wait(waitTime);
                                }
                            } catch (Exception e) {
                            } 
                            long rw = System.currentTimeMillis() - st;
                            sleepRestTime -= rw;
                        }
                    }
				}
				catch (Exception e) {
					mRunning = false;
					e.printStackTrace();
					continue;
				}
                try {
                    // re-register schedule alarms every hour
                    if( (System.currentTimeMillis() - _lastMoimscheduleAlarmAddTime) > 60*60*1000 ) {
                        MoimScheduleAlarmUtil.addAlarm_MoimScheduleDay(_context);
                        _lastMoimscheduleAlarmAddTime = System.currentTimeMillis();
                    }

                    // The wakeup flag is cleared and the end time of the pass recorded for the
                    // one-second check above.
                    _bSetWakeup = false;
                    _tLastWorkedTime = System.currentTimeMillis();
                }catch(Exception ex) {
                    mRunning = false;
                    ex.printStackTrace();
                }
			}
        } catch (Exception initError) {
            mRunning = false;
            initError.printStackTrace();
        } finally {
            // Clearing the flag lets isRunning report false, so the next wakeUpJob starts a fresh
            // thread.
            mRunning = false;
            System.out.println("Thread is dead..");
        }

		System.err.println("Exit Service Run");
	
	}

    /**
     * Runs only after setup step 9. Since bCheckedJiinValidity starts false, the first call after
     * the service is created always checks, and later calls check again only when the persisted
     * jiinCheckTime is over an hour old. Members that have a uopk, status 1 and fstatus 9 but no
     * phone are sent for validation, and on success the same rows are deleted locally.
     */
    private void checkJiinValidity() {
        int firstWorkJobStep = PropertyUtil.getInstance(this).getPropertyInt("firstWorkJob", 0);
        if( firstWorkJobStep >= 9 ) {
            long ctime = PropertyUtil.getInstance(this).getPropertyLong("jiinCheckTime", 0);
            if( (System.currentTimeMillis() - ctime) > (1* 60 * 60 * 1000 ) )
                bCheckedJiinValidity = false;
            if( !bCheckedJiinValidity ) {
                bCheckedJiinValidity = true;
                // The check time is persisted before the request, so a failed request is not
                // retried within the hour.
                PropertyUtil.getInstance(this).setPropertyLong("jiinCheckTime", System.currentTimeMillis());
                StringBuilder sbQuery = new StringBuilder();
                sbQuery.append("SELECT uopk FROM ").append("Members")
                        .append(" WHERE ").append("uopk").append(">0")
                        .append(" AND ").append("status").append("=").append(1)
                        .append(" AND ").append("fstatus").append("=").append(9)
                        .append(" AND (").append("phone").append(" IS NULL OR Length(").append("phone").append(")<1)");

                final Cursor c = MoimDBAdapter.getInstance(this).queryAnyTable(sbQuery.toString(), null);
                StringBuilder sbUopks = new StringBuilder();
                if (c != null && c.getCount() > 0) {
                    c.moveToFirst();
                    ArrayList<Long> checkHash = new ArrayList<Long>();
                    while (!c.isAfterLast()) {
                        long uopk = c.getLong(0);
                        // Duplicate uopk values are skipped, so the request string lists each one
                        // once, like "101%205%".
                        if(!checkHash.contains(uopk)) {
                            checkHash.add(uopk);
                            sbUopks.append(uopk).append("%");
                        }
                        c.moveToNext();
                    }
                }
                c.close();
                if( sbUopks.length() > 0 ) {
                    boolean bRet = checkJiinValidity(sbUopks.toString());
                    if( bRet ) {
                        StringBuilder sbQuery1 = new StringBuilder();
                        sbQuery1.append("uopk").append(">0")
                                .append(" AND ").append("status").append("=").append(1)
                                .append(" AND ").append("fstatus").append("=").append(9)
                                .append(" AND (").append("phone").append(" IS NULL OR Length(").append("phone").append(")<1)");
                        MoimDBAdapter.getInstance(this).deleteAnyTable("Members", sbQuery1.toString(), null);
                    }
                }
            }
        }
    }

    /**
     * Sends the targets string as one add-N-info request and feeds each returned parameter map to
     * JiinDataManager. It returns true only when the server reports success; on failure it posts
     * the result code as a debug message and returns false.
     */
    public boolean checkJiinValidity(String targets) {
        boolean bOk = false;
        JiinDataManager jmanager = JiinDataManager.getInstance(this);
        final JiinResponse _jres = JiinProtocolHelper.addJiinNInfo(targets, true, false);
        if( _jres.isSuccess() ){
            final int szMsg = _jres.getSizeOfParams();
            for( int i=0;i<szMsg;i++ ) {
                final Map resParams = _jres.getParamMap(i);
                final String outmode = (String)resParams.get(MoimResponse.KEY_OUTPUTMODE);
                jmanager.parseResponse(Integer.toString(JiinRequest.IMODE_JIIN_ADDNINFO), outmode, resParams, -1, _jres);
            }
            bOk = true;
        } else {
            DebugMsgSender.doPostHttp(NMConfiguration.getInstance(this).getPhoneNum(),"check invalid phone user result error:"+_jres.getResCode());
        }
        return bOk;
    }

    /**
     * Each pass deletes expired timed messages in the open chat room and refreshes the list after
     * each deletion, then checks download progress and waits. The pass repeats until
     * _mExitChatTimer is set or an exception ends the thread.
     */
    private Runnable _workerChatTimer = new Runnable() {
        @Override
        public void run() {
            final StringBuilder qry1 = new StringBuilder();
            qry1.append("SELECT _ID, timerSetSTime+timerSet FROM ").append("Chat")
                    .append(" WHERE ").append("roomID").append("=");
            final StringBuilder qry2 = new StringBuilder();
            // A row expires once timerSetSTime+timerSet is at or before now, in seconds. Rows with
            // memberID 0 or below also need unreadCnt 0 to expire, while rows with a positive
            // memberID expire regardless.
            qry2.append(" AND ((").append("memberID")
                    .append("<=").append("0")
                    .append(" AND ").append("unreadCnt").append("=").append("0)")
                    .append(" OR ").append("memberID").append(">").append("0)")
                    .append(" AND ").append("timerSet").append(">").append("0")
                    .append(" AND (").append("timerSetSTime").append("+").append("timerSet")
                    .append(")").append("<=");
            final StringBuilder qry3 = new StringBuilder();
            qry3.append(" ORDER BY ").append("msgID").append(" ASC");
            final StringBuilder qry4 = new StringBuilder();
            qry4.append("DELETE FROM ").append("Chat").append(" WHERE ").append("roomID").append("=");
            final StringBuilder qry5 = new StringBuilder();
            qry5.append(" AND ").append("msgID")
                    .append("<(").append("SELECT max(").append("msgID").append(") maxid FROM ")
                    .append("Chat").append(" WHERE ").append("roomID").append("=");
            qry5.append(" AND ").append("type").append("=").append(12).append(") ")
                    .append(" AND ").append("type").append("=").append(12)
                    .append(" AND ").append("unreadCnt").append("=0");

            int pendingDMCount = 0;
            ArrayList<Long> _list = new ArrayList<Long>();
            try {
                long nextCheckTime = 0;
                long waitCheckTime = 0;
                do {
                    if (ChatViewActivity.isActivie()) {
                        final long roomId = ChatViewActivity.getInstance().getChatRoomInfo().getID();
                        final MoimDBAdapter dba = MoimDBAdapter.getInstance(_context);
                        // Seconds, matching the units in the SQL comparison.
                        final long curTime = (System.currentTimeMillis() / 1000);
                        final Cursor c = dba.queryAnyTable(qry1.toString() + roomId + qry2.toString() + curTime + qry3.toString(), null);
                        c.moveToFirst();
                        while ( !c.isAfterLast() ) {
                            _list.add(c.getLong(0));
                            c.moveToNext();
                        }
                        c.close();

                        for( int i=0;i<_list.size();i++ ) {
                            dba.deleteChatMessage(_list.get(i));
                            ChatViewActivity.getInstance().refreshList(false);
                            Thread.sleep(100);
                        }
                        _list.clear();
                        // The activity returns the next absolute deadline in milliseconds. A
                        // deadline already past becomes a 100 ms wait.
                        nextCheckTime = ChatViewActivity.getInstance().getCheckTime4TimerSet(nextCheckTime);
                        waitCheckTime = nextCheckTime - System.currentTimeMillis();
                        if( waitCheckTime <= 0 )
                            waitCheckTime = 100;
                    }

                    // Download Manager check.
                    int DMStatus = 0;
                    // The scan stops at the first running download and shows its progress under
                    // banner id 9. For example, 512000 of 2048000 bytes gives 25 percent.
                    if( (_checkDownloadManagerIds != null) && (_checkDownloadManagerIds.length > 0))
                    {
                        final DownloadManager.Query query = new DownloadManager.Query();
                        query.setFilterById(_checkDownloadManagerIds);
                        Cursor cursor = _downloadManager.query(query);
                        cursor.moveToFirst();
                        int columnIndex = cursor.getColumnIndex(DownloadManager.COLUMN_STATUS);
                        while (!cursor.isAfterLast() && (DMStatus != DownloadManager.STATUS_RUNNING) ) {
                            DMStatus = cursor.getInt(columnIndex);
                            if( DMStatus == DownloadManager.STATUS_RUNNING ) {
                                String title =  cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_TITLE));
                                long tranbyte = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
                                long totalbyte = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
                                int tp = (totalbyte > 0) ? (int)(100 * tranbyte/totalbyte) : 0;
                                BannerManager.getInstance(_context).notify(9, 0, title, tp);
                            }
                            cursor.moveToNext();
                        }
                        cursor.close();
                    }
                    if( DMStatus != DownloadManager.STATUS_RUNNING ) {
                        BannerManager.getInstance(_context).cancle(1);
                    }
                    // A running download polls at least every 1.5 s and resets the pending count.
                    // Pending downloads back off through 1.5, 3, 4.5, 6 and 7.5 s over five
                    // checks, after which pending no longer shortens the wait.
                    if( DMStatus == DownloadManager.STATUS_RUNNING ) {
                        pendingDMCount = 0;
                        if( waitCheckTime > 0 )
                            waitCheckTime = Math.min(waitCheckTime,1500);
                        else
                            waitCheckTime = 1500;
                    } else if( DMStatus == DownloadManager.STATUS_PENDING && pendingDMCount < 5 ) {
                        pendingDMCount++;
                        if( waitCheckTime > 0 )
                            waitCheckTime = Math.min(waitCheckTime,pendingDMCount * 1500);
                        else
                            waitCheckTime = pendingDMCount * 1500;
                    }

                    // A waitCheckTime of 0 makes wait block until wakeUpChatTimer notifies or the
                    // thread is interrupted.
                    synchronized (_waitObject4ChatTimer) {
                        _waitObject4ChatTimer.wait(waitCheckTime);
                    }
                    // Cleared so the next pass computes a fresh wait from the chat and download
                    // state.
                    waitCheckTime = 0;
                } while(!_mExitChatTimer);
            }catch(Exception ex) {
                Log.d(MoimService.class.getSimpleName(), ex.toString());
                ex.printStackTrace();
            }
            // Clearing the reference lets the next wakeUpChatTimer start a new thread.
            _threadChatTimer = null;
            Log.e("MoimService", "wakeUpChatTimer Ended!!");
        }
    };
    private Object _waitObject4ChatTimer = new Object();

    private Thread _threadChatTimer = null;
    private boolean _mExitChatTimer = false;
    /**
     * Does nothing before setup step 8. Otherwise it starts a timer thread when none is alive, or
     * notifies the live one to end its current wait.
     */
    public void wakeUpChatTimer(int from) {
        int firstWorkJobStep = PropertyUtil.getInstance(_context).getPropertyInt("firstWorkJob", 0);
        if( firstWorkJobStep >= 8 ) {
            if( (_threadChatTimer == null) || (_threadChatTimer.isAlive() == false) ) {
                if (_threadChatTimer != null) {
                    _threadChatTimer.interrupt();
                    _threadChatTimer = null;
                }
                _mExitChatTimer = false;
                _threadChatTimer = new Thread(_workerChatTimer);
                _threadChatTimer.start();
            } else {
                synchronized (_waitObject4ChatTimer) {
                    _waitObject4ChatTimer.notify();
                }
            }
        }
    }

	/**
	 * Returns true when any network reported by the platform is in the CONNECTED state, and false
	 * when the service or the list is unavailable.
	 */
	public boolean isNetworkAvailable() {
		ConnectivityManager connectivity = (ConnectivityManager) getApplicationContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
		if (connectivity != null) {
			NetworkInfo[] info = connectivity.getAllNetworkInfo();
			if (info != null) {
				for (int i = 0; i < info.length; i++) {
					if (info[i].getState() == NetworkInfo.State.CONNECTED) {
						return true;
					}
				}
			}
		}
		return false;
	}

    /**
     * params[0] names the command. Chat login, polling and P2P login run inline and are throttled
     * to 500, 1000 and 1500 ms per command name; any other command goes to NeCommandTasker on the
     * serial executor.
     */
    public class NeCommandBinder extends Binder {
        public void handleCommand(String... params)
        {
            try {
                long currentTime = System.currentTimeMillis();
                long lastCommandExecuteTime = 0;
                // A command never seen before has last time 0, so its first call always passes the
                // throttle.
                if( _lastCmdHistory.containsKey(params[0]) ) {
                    lastCommandExecuteTime = _lastCmdHistory.get(params[0]);
                }

                if (params[0].equals(getString(R.string.BCMSG_CHAT_LOGIN))) {
                    if( (currentTime - lastCommandExecuteTime) > 500 ) {
                        int firstWorkJobStep = PropertyUtil.getInstance(MoimService.this).getPropertyInt("firstWorkJob", 0);
                        checkChatMessage(firstWorkJobStep, 0);
                        _lastCmdHistory.put(params[0],System.currentTimeMillis());
                    }
                } else if (params[0].equals(_context.getString(R.string.BCMSG_POOLING))) {
                    if( (currentTime - lastCommandExecuteTime) > 1000 ) {
                        checkPooling(params[1]);
                        _lastCmdHistory.put(params[0],System.currentTimeMillis());
                    }
                } else if (params[0].equals(_context.getString(R.string.BCMSG_P2PLOGIN))) {
                    if( (currentTime - lastCommandExecuteTime) > 1500 ) {
                        int from = 0;
                        // The optional params[1] is from and params[2] is targetUdpk; both default
                        // to 0 when absent or unparsable.
                        if( params.length > 1)
                            from = ToolTip.getIntValue(params[1], 0);
                        long targetUdpk = 0;
                        if( params.length > 2)
                            targetUdpk = ToolTip.getIntValue(params[2], 0);
                        int nSHJob = -1;
                        // With a target given and no type-99 SHistory jobs for it, the server is
                        // told there is no related user, with "1" when a type-97 job exists. The
                        // return skips recording the time, so the next P2P login is not throttled.
                        if (targetUdpk > 0) {
                            nSHJob = MoimDBAdapter.getInstance(_context).getCountSHJob(99,targetUdpk);
                            int nAskedSHJob = MoimDBAdapter.getInstance(_context).getCountSHJob(97, targetUdpk);
                            if( nSHJob == 0 ) {
                                if (Build.VERSION.SDK_INT >= 11)
                                    new DoChatNetWorker(_context, ChatViewActivity.getInstance(), false, null, false)
                                            .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, Integer.toString(ChatRequest.IMODE_SFILE_NO_RELATE_USER), String.valueOf(targetUdpk), (nAskedSHJob > 0) ? "1" : "0");
                                else
                                    new DoChatNetWorker(_context, ChatViewActivity.getInstance(), false, null, false)
                                            .execute(Integer.toString(ChatRequest.IMODE_SFILE_NO_RELATE_USER), String.valueOf(targetUdpk), (nAskedSHJob > 0) ? "1" : "0");
                                return;
                            }
                        }

                        WifiManager wifiManager = (WifiManager) _context.getSystemService(Context.WIFI_SERVICE);
                        // With wifi-only on and neither wifi nor a hotspot active, a working punch
                        // client is halted instead of started.
                        if (NMConfiguration.getInstance(MoimService.this).getSFileWifiOnly() == 1
                                && !NetUtils.isWifiConnected(MoimService.this)
                                && NetUtils.getWifiAPState(wifiManager) != NetUtils.WIFI_AP_STATE_ENABLED ) {
                            // if start with wifionly, stop punch.
                            if( (PunchClient.getInstance(null) != null)
                                    && PunchClient.getInstance(null).isWorking( true ) ) {
                                PunchClient.getInstance(null).halt(0,0);
                            }
                        } else if (NMConfiguration.getInstance(MoimService.this).getSFileWifiOnly() == 0
                                || NetUtils.isWifiConnected(MoimService.this)
                                || NetUtils.getWifiAPState(wifiManager) == NetUtils.WIFI_AP_STATE_ENABLED) {
                            boolean allowSubLink = NMConfiguration.getInstance(MoimService.this).allowSFUploadLink();
                            if(nSHJob < 0)
                                nSHJob = MoimDBAdapter.getInstance(_context).getCountSHJob(99);
                            // A from value of 1 to 4 with no type-99 jobs sends the "no related
                            // user" request with target "-2". Otherwise, pending jobs or an
                            // allowed upload link start the punch client and close the punch
                            // window.
                            if((from > 0) && (from < 5) && (nSHJob == 0)) {
                                int nAskedSHJob = MoimDBAdapter.getInstance(_context).getCountSHJob(97);
                                if (Build.VERSION.SDK_INT >= 11)
                                    new DoChatNetWorker(_context, ChatViewActivity.getInstance(), false, null, false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, Integer.toString(ChatRequest.IMODE_SFILE_NO_RELATE_USER), "-2", (nAskedSHJob > 0) ? "1" : "0");
                                else
                                    new DoChatNetWorker(_context, ChatViewActivity.getInstance(), false, null, false).execute(Integer.toString(ChatRequest.IMODE_SFILE_NO_RELATE_USER), "-2", (nAskedSHJob > 0) ? "1" : "0");
                            } else if( (nSHJob > 0) || allowSubLink ) {
                                PunchClient _punchC = PunchClient.getInstance(MoimService.this);
                                _punchC.start();
                                    _bSetOnTimer4Punch = false;
                                    _lCheckTime4Punch = 0;
                            }
                        }
                        // The time is recorded whether or not either branch acted, so the throttle
                        // applies to every call that reaches this point.
                        _lastCmdHistory.put(params[0], System.currentTimeMillis());
                    }
                } else {
                    if (Build.VERSION.SDK_INT >= 11) {
                        new NeCommandTasker().executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, params);
                    } else {
                        new NeCommandTasker().execute(params);
                    }
                }
            } catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }
    public NeCommandBinder _ncbinder = new NeCommandBinder();

    /**
     * Maps each command name to the millisecond time it last ran; a Hashtable is used because
     * binder calls and the main loop both use it.
     */
    private Hashtable<String, Long> _lastCmdHistory = new Hashtable<String, Long>();

    /**
     * Does nothing before setup step 8. The room number is "0" when no chat room is open. When the
     * chat worker is busy, the check is queued as a Job unless from is -9.
     */
    public void checkChatMessage(int firstWorkJobStep, int from) {
        if( firstWorkJobStep >= 8 ) {
            ChatRoomInfo roomInfo = null;
            String roomNum = "0";
            if (ChatViewActivity.isActivie()) {
                roomInfo = ChatViewActivity.getInstance().getChatRoomInfo();
                if (roomInfo != null)
                    roomNum = roomInfo.getRoomNum();
            }
            //CHAT
            if (DoChatNetWorker.canWork()) {
                if (Build.VERSION.SDK_INT >= 11)
                    new DoChatNetWorker(_context, ChatViewActivity.getInstance(), false, roomInfo, false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, Integer.toString(ChatRequest.IMODE_CHAT_RECVMSG), roomNum);
                else
                    new DoChatNetWorker(_context, ChatViewActivity.getInstance(), false, roomInfo, false).execute(Integer.toString(ChatRequest.IMODE_CHAT_RECVMSG), roomNum);
            } else if (from != -9) {
                ChatRequest req = ChatProtocolHelper.getRequest(ChatRequest.IMODE_CHAT_RECVMSG, false);
                String jobdata = req.toParamString();
                MoimDBAdapter.getInstance(_context).addJob(ChatRequest.IMODE_CHAT_RECVMSG,0, 4, jobdata);
            }
        }
    }

    /**
     * Reads one-character flags: position 0 triggers a chat check, position 1 a moim login after
     * step 7, and position 3 a jiin login from step 3. The string must have at least four
     * characters; shorter input throws StringIndexOutOfBoundsException. For example, "1101"
     * triggers all three.
     */
    private void checkPooling(String info) {
        int firstWorkJobStep = PropertyUtil.getInstance(_context).getPropertyInt("firstWorkJob", 0);

        boolean bRecved = false;
        if( info.charAt(0) == '1' ) {
            bRecved = true;
        }
        if( bRecved ) {
            checkChatMessage(firstWorkJobStep, 0);
        }

        // MOIM INFORMATION CHECK
        if( info.charAt(1) == '1' ) {
            bRecved = true;
        } else {
            bRecved = false;
        }
        if( bRecved && DoMoimNetWorker.canWork() && (firstWorkJobStep > 7) ) { // when first job is done.
            AsyncTaskerUIListener moimListener = null;
            if( NeMoimActivity.getInstance() != null )
                moimListener = NeMoimActivity.getInstance().getMoimUIListener();
            if(Build.VERSION.SDK_INT >= 11)
                new DoMoimNetWorker(_context.getApplicationContext(), moimListener, false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, Integer.toString(MoimRequest.IMODE_MOIM_LOGIN));
            else
                new DoMoimNetWorker(_context.getApplicationContext(), moimListener, false).execute(Integer.toString(MoimRequest.IMODE_MOIM_LOGIN));
        }

        // JIIN INFORMATION CHECK
        if( info.charAt(3) == '1' ) {
            bRecved = true;
        } else {
            bRecved = false;
        }
        if( bRecved && DoJiinNetWorker.canWork() && (firstWorkJobStep >= 3) ) {
            AsyncTaskerUIListener moimListener = null;
            if( NeMoimActivity.getInstance() != null )
                moimListener = FriendsListFragment.getInstance(); // the friends list refreshes after the sync, as GCMIntentService's "J"
            if(Build.VERSION.SDK_INT >= 11)
                new DoJiinNetWorker(_context.getApplicationContext(), moimListener, false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, Integer.toString(JiinRequest.IMODE_JIIN_LOGIN));
            else
                new DoJiinNetWorker(_context.getApplicationContext(), moimListener, false).execute(Integer.toString(JiinRequest.IMODE_JIIN_LOGIN));
        }
    }

    /**
     * Bound clients receive the shared binder and call handleCommand on their own thread.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return _ncbinder;
    }

    /**
     * Handles the forwarded commands "_regPRSForce", "_regPRS" and "_qryUser", the last using
     * params[1] as its query. Any other name does nothing, and the result is always 0.
     */
    class NeCommandTasker extends AsyncTask<String, Void, Integer> {

        public NeCommandTasker(){
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Integer doInBackground(String... params) {
            if( params != null && params.length > 0 ) {
                if (params[0].equals("_regPRSForce")) {
                    PresenceManager.getInstance(MoimService.this).registeMyPresenceInfo(true);
                } else if (params[0].equals("_regPRS")) {
                    PresenceManager.getInstance(MoimService.this).registeMyPresenceInfo(false);
                } else if (params[0].equals("_qryUser")) {
                    PresenceManager.getInstance(MoimService.this).queryUsers(params[1]);
                }
            }

            return 0;
        }

        @Override
        protected void onPostExecute(Integer aInt) {
            super.onPostExecute(aInt);
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }
    }
}

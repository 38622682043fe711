package com.melrenia.nearbig.chat;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.ClipboardManager;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import com.melrenia.nearbig.EzActivity;
import com.melrenia.nearbig.NeMoimActivity;
import com.melrenia.nearbig.R;
import com.melrenia.nearbig.conf.NMConfiguration;
import com.melrenia.nearbig.data.ChatRoomInfo;
import com.melrenia.nearbig.listener.AsyncTaskerUIListener;
import com.melrenia.nearbig.listener.FileDownloadRequestListener;
import com.melrenia.nearbig.listener.RefreshUIListener;
import com.melrenia.nearbig.manager.ChatDataManager;
import com.melrenia.nearbig.protocol.ProtocolTools;
import com.melrenia.nearbig.service.MoimService;
import com.melrenia.nearbig.worker.DoChatNetWorker;
import com.melrenia.util.DateTimeUtil;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import java.text.SimpleDateFormat;
import java.util.Date;

public class ChatViewActivity extends EzActivity implements AsyncTaskerUIListener, RefreshUIListener,
                                                                                                        View.OnClickListener, FileDownloadRequestListener {

    private ChatDataManager _manager;
    private ChatViewDBAdapter mAdapter;
    private PullToRefreshListView mLvChatView;
    private ChatRoomInfo _roomInfo;

    private TextView mTvNewMsg;
    private String ownerPhone;

    private int mFirstVisiblePos = 0;
    private int mFirstVisiblePosOffset = 0;
    private int mFirstVisiblePosRefresh = 0;
    /**
     * This counts the initial scroll callbacks up to 10, and 99 marks that phase as finished.
     */
    private int _mFirstScrollEnd = 0;
    private ClipboardManager clipboard;
    private int _backMode = 0;
    private Uri mImageCaptureUri;
    private int _imgW;
    private int _imgH;

    /**
     * This is the number of messages loaded, and it starts at 50.
     */
    private int pagelimit = 50;
    private int totalmsgcount = 0;

    private boolean bLastItemIsShown = true;

    private long _sgroupId = -1;
    private long _sgroupSeq = -1;

    private boolean _bChangeTimerSet = false;
    private long _timerSet = 0;

    @SuppressWarnings("deprecation")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        Intent intentThis = getIntent();
        long roomID = intentThis.getLongExtra("roomID", -1);
        long selectMsgId = intentThis.getLongExtra("selectMsgID", -1);

        NMConfiguration conf = NMConfiguration.getInstance(this);
        if(conf.getScreenMode() == 1)
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        else if(conf.getScreenMode() == 2)
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        else
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        // The theme and the custom title feature must both be requested before super.onCreate and
        // setContentView, because Android rejects window features requested after content is
        // added.
        setTheme(R.style.custom_titlebar);
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        super.onCreate(savedInstanceState);
        // Without a positive value this returns before the layout is set, so every view and
        // manager field below stays at its default.
        if(NMConfiguration.getInstance(this).getUOPK() <= 0)
        {
            return;
        }
        setContentView(R.layout.chat_view_activity);
        // The custom title layout can only be installed after setContentView has created the
        // window decor.
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.titlebar_chatview);
        _imgW = getResources().getDimensionPixelSize(R.dimen.photo_width_chat);
        _imgH = getResources().getDimensionPixelSize(R.dimen.photo_height_chat);

        conf.startMoimMonitorService(this);
        _manager = ChatDataManager.getInstance(this);

        clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        mLvChatView = (PullToRefreshListView) findViewById(R.id.listview_chatview);
        mLvChatView.setSelected(false);

        // 구분자 설정
        mLvChatView.getRefreshableView().setDivider(getResources().getDrawable(R.drawable.divider_chatlist));
        mLvChatView.getRefreshableView().setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL); // ListView의 항목이 갱신될때 자동으로 최하단으로 스크롤함.
        mLvChatView.getRefreshableView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View v, int position, long id) {
                hideSoftKeyboard();
            }
        });

        mLvChatView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                mFirstVisiblePos = firstVisibleItem;
                View v = view.getChildAt(0);
                if (v != null) {
                    mFirstVisiblePosOffset = v.getTop();
                }

                ListView lv = mLvChatView.getRefreshableView();
                ListView listview = mLvChatView.getRefreshableView();

                // A positive direction asks whether the list can still scroll down, meaning
                // content remains below.
                boolean canScroll = lv.canScrollVertically(32);

                int dl = 0;
                boolean bViewScroll = false;
                if (totalItemCount > 0){
                    View bottomView;
                    bottomView = view.getChildAt(visibleItemCount - 1);
                    if (bottomView != null) {
                        int bottom = bottomView.getBottom();
                        bottomView.getTop();
                        int listviewBottom = view.getBottom();
                        // The last visible row extends past the list's bottom edge, so it is only
                        // partly shown.
                        if (listviewBottom - bottom < 0)
                        {
                            bViewScroll = true;
                        }
                        // During the first 10 scroll callbacks, dl records how far the last row
                        // overhangs the list. Setting the counter to 99 ends this phase for good.
                        if(_mFirstScrollEnd < 10)
                        {
                            dl = Math.max(bottom - listviewBottom, 0);
                            _mFirstScrollEnd++;
                        }
                    }
                }

                // At startup a clipped last row would otherwise read as "scrolled up" and switch
                // auto-scroll off. While the initial overhang is known, it is treated as showing
                // the end.
                if ((firstVisibleItem + visibleItemCount >= totalItemCount - 1) && (bViewScroll == true && canScroll == true) && dl > 0)
                {
                    canScroll = false;
                    bViewScroll = false;
                }

                // The "- 1" allows one row of slack. For example, with total 20, first 15 and
                // visible 4, 19 is not below 19, so the list still counts as at the bottom.
                // Anything further up turns off auto-scroll so that incoming rows do not pull the
                // reader down.
                if(firstVisibleItem + visibleItemCount < totalItemCount - 1)
                {
                    _mFirstScrollEnd = 99;
                    bLastItemIsShown = false;
                    ((ListView) mLvChatView.getRefreshableView()).setTranscriptMode(ListView.TRANSCRIPT_MODE_DISABLED);
                }
                else if(bViewScroll == true && canScroll == true)
                {
                    bLastItemIsShown = false;
                    ((ListView) mLvChatView.getRefreshableView()).setTranscriptMode(ListView.TRANSCRIPT_MODE_DISABLED);
                }
                else
                {
                    if(dl == 0)
                        _mFirstScrollEnd = 99;
                    boolean bChanged = bLastItemIsShown;
                    bLastItemIsShown = true;
                    ((ListView) mLvChatView.getRefreshableView()).setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
                    if(mTvNewMsg != null)
                        mTvNewMsg.setVisibility(View.INVISIBLE);
                    // The adapter reloads only when the view returns to the end, not on every
                    // callback while it stays there.
                    if(bChanged != bLastItemIsShown)
                    {
                        resetDBAdapter(true, -1);
                    }
                }
                if(bLastItemIsShown){
                    if(_roomInfo != null) {
                        // The flag is set before the work, so activation runs once per room, on
                        // the first scroll callback that finds it inactive.
                        if (_roomInfo.bIsActive == false) {
                            _roomInfo.bIsActive = true;
                            checkLastMsgId(true);
                            _manager.checkTimerSetMessage(_roomInfo.getID(), null, false);
                            if(MoimService.getInstance() != null)
                            {
                                MoimService.getInstance().wakeUpChatTimer(1);
                                MoimService.getInstance().wakeUpJob();
                            }
                        }
                    }
                }
                else {
                    if(_roomInfo != null) {
                        if (_roomInfo.bIsActive == false) {
                            _roomInfo.bIsActive = true;
                            checkLastMsgId(true);
                            _manager.checkTimerSetMessage(_roomInfo.getID(), null, false);
                            if(MoimService.getInstance() != null)
                            {
                                MoimService.getInstance().wakeUpChatTimer(1);
                                MoimService.getInstance().wakeUpJob();
                            }
                        }
                    }
                }
            }
        });

        // 새로고침 리스너 설정
        mLvChatView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                // Each pull enlarges the loaded window by 50 messages.
                pagelimit = pagelimit + 50;
                // While more messages remain, the old top row lands at position 51 after the
                // reload. Otherwise only the remainder is added. For example, with total 120 and
                // 100 loaded, the position becomes 21.
                if(pagelimit <= totalmsgcount)
                    mFirstVisiblePosRefresh = 51;
                else {
                    if(mAdapter != null)
                        mFirstVisiblePosRefresh = Math.abs(totalmsgcount - mAdapter.getCount() + 1);
                }
                new getMoreItems().execute();
            }
        });

        registerForContextMenu(mLvChatView);

        mTvNewMsg = (TextView) findViewById(R.id.newmsginfo);
        mTvNewMsg.setVisibility(View.INVISIBLE);
        mTvNewMsg.setOnClickListener(newmsgInfoClickListener);

        ownerPhone = NMConfiguration.getInstance(this).getPhoneNum();

        // The extra is removed after reading, so a later read of this intent falls back to 1.
        _backMode = intentThis.getIntExtra("backMode", 1);
        intentThis.removeExtra("backMode");

        // A negative id means the caller passed only a room number, falling back to the temporary
        // one.
        if(roomID < 0) {
            String roomNum = intentThis.getStringExtra("roomNum");
            if(roomNum == null){
                roomNum = intentThis.getStringExtra("tempRoomNum");
            }
            _roomInfo = _manager.getRoomInfo(roomNum);
            _sgroupId = -1;
            _sgroupSeq = -1;

            if(_roomInfo == null) {
                // From API 11 AsyncTask runs serially by default. The pool executor keeps this
                // request from queuing behind other tasks.
                if(Build.VERSION.SDK_INT >= 11)
                    new DoChatNetWorker(this, ChatViewActivity.this, true, null, (DoChatNetWorker.canWork() == false)).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, Integer.toString(-1), roomNum, "");
                else
                    new DoChatNetWorker(this, ChatViewActivity.this, true, null, (DoChatNetWorker.canWork() == false)).execute(Integer.toString(-1), roomNum, "");
                // initView is not called on this path. The view is set up only after the network
                // worker reports back.
                return;
            }
        }
        else {
            _roomInfo = _manager.getRoomInfo(roomID, true);
            String roomNum = _roomInfo.getRoomNum();
            // A room with no number gets a 14-digit timestamp and is registered as a temporary
            // room.
            if(roomNum == null || roomNum.length() == 0) {
                _roomInfo.setRoomNum(DateTimeUtil.getFormatString("yyyyMMddHHmmss"), true);
                _manager.addTempRoom(_roomInfo);
            }
            _sgroupId = -1;
            _sgroupSeq = -1;
        }

        if(_roomInfo == null) {
            Log.e("ChatView", "finished");
            finish();
        }
        else {
            // A temporary room of type 2 is created first. A room with no known members has them
            // fetched with command 6.
            if(_roomInfo.isTempRoom() && _roomInfo.getRoomTypeInt() == 2)
                makeRoom(null, false);
            else if(_roomInfo.getCountofChatMembers() == 0) {
                if(Build.VERSION.SDK_INT >= 11)
                    new DoChatNetWorker(this, ChatViewActivity.this, true, _roomInfo, (DoChatNetWorker.canWork() == false)).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, Integer.toString(6), _roomInfo.getRoomNum());
                else
                    new DoChatNetWorker(this, ChatViewActivity.this, true, _roomInfo, (DoChatNetWorker.canWork() == false)).execute(Integer.toString(6), _roomInfo.getRoomNum());
            }
            initView(selectMsgId);

            if(NeMoimActivity.getInstance() != null)
                NeMoimActivity.getInstance().closePopviewBanner();
            mTvNewMsg.setVisibility(View.INVISIBLE);
        }
    }

    public void captureCameraImage()
    {
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());

        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.TITLE, "IMG_" + timeStamp + ".jpg");

        setUserRequestAction();
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        // The camera writes into this inserted entry. The URI is kept in a field so the result
        // handler can find the image.
        mImageCaptureUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, mImageCaptureUri);
        startActivityForResult(intent, 0);
    }

    /**
     * This needs _roomInfo to be non-null. It copies the pending timer into the room and clears
     * the change flag.
     */
    private void refreshTimerUI()
    {
        TextView tv = (TextView)findViewById(R.id.tvTime);
        String szTime = ProtocolTools.getTimerString(this, _timerSet);
        tv.setText(szTime);
        _roomInfo.timerSet = _timerSet;
        _bChangeTimerSet = false;
    }

    /**
     * Tapping the new-message banner re-enables auto-scroll and reloads to the newest rows.
     */
    private final View.OnClickListener newmsgInfoClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            ((ListView) mLvChatView.getRefreshableView()).setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
            resetDBAdapter(true, -1);
        }
    };

}

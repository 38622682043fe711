package com.melrenia.nearbig.chat;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Parcelable;
import android.util.Log;
import android.view.View;
import android.widget.ListView;
import com.melrenia.app.cropimage.CropImage;
import com.melrenia.nearbig.AddrbookSelectActivity;
import com.melrenia.nearbig.EzActivity;
import com.melrenia.nearbig.NeMoimActivity;
import com.melrenia.nearbig.R;
import com.melrenia.nearbig.conf.NMConfiguration;
import com.melrenia.nearbig.data.BaseMember;
import com.melrenia.nearbig.data.ChatMessage;
import com.melrenia.nearbig.data.ChatRoomInfo;
import com.melrenia.nearbig.data.ChatRoomSecKeysItem;
import com.melrenia.nearbig.data.FileItem;
import com.melrenia.nearbig.data.VCardInfo;
import com.melrenia.nearbig.db.MoimDBAdapter;
import com.melrenia.nearbig.listener.AsyncTaskerUIListener;
import com.melrenia.nearbig.listener.FileDownloadRequestListener;
import com.melrenia.nearbig.listener.RefreshUIListener;
import com.melrenia.nearbig.manager.ChatDataManager;
import com.melrenia.nearbig.protocol.ProtocolTools;
import com.melrenia.nearbig.worker.DoChatNetWorker;
import com.melrenia.util.AESCryptS;
import com.melrenia.util.AndroidTools;
import com.melrenia.util.ByteUtils;
import com.melrenia.util.ContactUtils;
import com.melrenia.util.RSATools;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import java.io.File;
import java.util.ArrayList;

public class ChatViewActivity extends EzActivity implements AsyncTaskerUIListener, RefreshUIListener, View.OnClickListener, FileDownloadRequestListener {

    private ChatViewDBAdapter mAdapter;
    private Cursor mDBCursor;
    private PullToRefreshListView mLvChatView;

    private Uri mImageCaptureUri;
    private String ownerPhone;
    private int mFirstVisiblePos = 0;

    private ChatRoomInfo _roomInfo;
    private int _backMode = 0;

    private String _sendAddrbookTempFile = null;

    private ChatDataManager _manager;

    private int pagelimit = 50;
    private int totalmsgcount = 0;

    ArrayList<Long> _sendMsgNo = new ArrayList<Long>();

    private boolean bLastItemIsShown = true;

    private long _timerSet = 0L;

    private Handler mHandler = new Handler();
    private boolean bWork = false;

    private void addCloudItem(Intent data) {

        int actionTo = data.getIntExtra("_cloudActionTo", 22);
        ChatRoomSecKeysItem chatRoomSecKeysItem = _roomInfo.getLastSecKeyItem();

        StringBuilder sbMsg = new StringBuilder();
        if (actionTo == 21
                || actionTo == 24
                || actionTo == 23
                || actionTo == 26) {

            ArrayList<FileItem> upfiles = data.getParcelableArrayListExtra("_cloudFileItem");

            if((_roomInfo.isSecure == 1) && (chatRoomSecKeysItem != null) && (chatRoomSecKeysItem.getSecretKey() != null)) {

                AESCryptS aes = new AESCryptS(chatRoomSecKeysItem.getSecretKey());
                try {
                    aes.init("AES/ECB/PKCS7Padding", 1);
                    for (FileItem fitem : upfiles) {
                        // cType;file type;file size;file name;download url;file key
                        sbMsg.append(fitem.cType).append(";").append(AndroidTools.getFileType(fitem.fileName)).append(";")
                                .append(fitem.fileSize).append(";").
                                append(ByteUtils.toHexString(aes.encodeByte(fitem.fileName.getBytes()))).append(";").
                                append(ByteUtils.toHexString(aes.encodeByte(fitem.downUrl.getBytes()))).append(";").
                                append(fitem.cFileKey == null ? "" : ByteUtils.toHexString(aes.encodeByte(fitem.cFileKey.getBytes()))).append("%");
                    }
                }
                catch(Exception e) {
                }
            } else {
                for (FileItem fitem : upfiles) {
                    sbMsg.append(fitem.cType).append(";").append(AndroidTools.getFileType(fitem.fileName)).append(";")
                            .append(fitem.fileSize).append(";").append(ByteUtils.toHexString(fitem.fileName.getBytes()))
                            .append(";").append(ByteUtils.toHexString(fitem.downUrl.getBytes()))
                            .append(";").append(fitem.cFileKey == null ? "" : ByteUtils.toHexString(fitem.cFileKey.getBytes())).append("%");
                }
            }
        }

        bLastItemIsShown = true;
        mLvChatView.getRefreshableView().setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);

        String sendMsg = sbMsg.toString();

        int memCnt = _roomInfo.getCountofChatMembers();

        ChatMessage msg = new ChatMessage(ownerPhone, sendMsg, "N", memCnt);
        msg.setDataType(20);
        msg.setOwnerID(0l);
        msg.timerSet = _timerSet;
        msg.secKeyVer = (chatRoomSecKeysItem != null) ? chatRoomSecKeysItem.getSecretKeyVer() : 0L;

        long msgID = _manager.addMessage(_roomInfo.getID(), msg, memCnt, 0, 0, true);
        _sendMsgNo.add(msgID);

        if (Build.VERSION.SDK_INT >= 11) {
            new DoChatNetWorker(this, this, true, _roomInfo, !DoChatNetWorker.canWork()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                    new String[] {Integer.toString(15), sendMsg, String.valueOf(msgID), String.valueOf(_timerSet),
                            String.valueOf(_roomInfo.isSecure), (chatRoomSecKeysItem != null ? String.valueOf(chatRoomSecKeysItem.getSecretKeyVer()) : "0")});
        } else {
            new DoChatNetWorker(this, this, true, _roomInfo, !DoChatNetWorker.canWork()).execute(new String[] {Integer.toString(15), sendMsg, String.valueOf(msgID), String.valueOf(_timerSet),
                    String.valueOf(_roomInfo.isSecure), (chatRoomSecKeysItem != null ? String.valueOf(chatRoomSecKeysItem.getSecretKeyVer()) : "0")});
        }

    }

    private void processAttach(int requestCode, int resultCode, Intent data) {

        ChatRoomSecKeysItem chatRoomSecKeysItem = _roomInfo.getLastSecKeyItem();

        switch (requestCode) {
            case 0:

                boolean bExistImage = false;
                if (mImageCaptureUri != null)
                    bExistImage = (new File(mImageCaptureUri.getPath())).exists();

                if (!bExistImage) {

                    mImageCaptureUri = AndroidTools.getLastCapturedUri(this);

                    bExistImage = (new File(mImageCaptureUri.getPath())).exists();
                }

                if (bExistImage) {
                    setUserRequestAction();

                    Intent intent = new Intent(this, CropImage.class);
                    intent.putExtra("image-path", mImageCaptureUri.getPath());
                    try {
                        String url = _roomInfo.getRoomNum() + "_" + System.currentTimeMillis();
                        File saveFile = new File(NMConfiguration.getInstance(this).getNearFileTmpPath(), url);
                        saveFile.createNewFile();
                        mImageCaptureUri = Uri.fromFile(saveFile);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    intent.putExtra("save-path", mImageCaptureUri.getPath());
                    intent.putExtra("scale", false);

                    startActivityForResult(intent, 33);
                }
                break;

            case 33:
                try {
                    sendAttachFile(Uri.parse(data.getAction()), 1, -1L);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;

            case 1:
                String[] all_path = data.getStringArrayExtra("ezgallery.return.paths");

                boolean bExit = false;
                int idx = 0;
                while(!bExit && idx < all_path.length) {
                    try {
                        sendImageFiles(all_path, idx++);
                        bExit = true;
                    } catch (Exception e) {
                        // 한장만 처리 하고 나간다.
                    }
                }
                break;

            case 2:
                try {
                    sendAttachFile(data.getData(), 2, -1L);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;

            case 5:

                ArrayList<String> alfileList = data.getStringArrayListExtra("com.syravio.androidfilebrowser.filePathRet");

                String s = alfileList.get(0);
                try {
                    sendAttachFile(Uri.parse(s), 4, -1L);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                break;
            case 10: // 메시지 옵션에서 컨택을 주소록에 저장 한다.
                if (data.getAction() != null && data.getAction().equals("_showContextMenu")) {
                    openContextMenu(mLvChatView);
                    break;
                }

                data.getStringExtra("roomNum");
                String msgId = data.getStringExtra("msgId");

                String fileUri = data.getStringExtra("fileUri");
                int fileType = data.getIntExtra("fileType", 0);
                data.getStringExtra("fileNo");

                VCardInfo vi = ProtocolTools.getVCardInfo_ConatctToken(fileType, fileUri);
                vi.msgid = Long.parseLong(msgId);
                Intent it = new Intent(this, AddrbookSelectActivity.class);
                it.putExtra("_execMode", 42);
                it.putExtra("_vcardinfo", vi);
                startActivityForResult(it, 16);

                break;
            case 20:  // 클라우드
                addCloudItem(data);

                break;

            case 3:
                Parcelable[] addMembs = data.getParcelableArrayExtra("_selItems");
                data.getStringExtra("_groupType");
                String contactToken;
                String _vcardHeader;
                String _vcardBody;
                File vcardFile;

                if (addMembs != null) {
                    if (addMembs.length > 1) {
                        _vcardHeader = data.getStringExtra("_vcardHeader");
                        _vcardBody = data.getStringExtra("_vcardBody");

                        String _vcardFilePath = data.getStringExtra("_vcardFile");
                        vcardFile = null;

                        if (_vcardFilePath != null && _vcardFilePath.length() > 0) {
                            vcardFile = new File(_vcardFilePath);
                        }

                        if (vcardFile != null && vcardFile.exists()) {
                            _sendAddrbookTempFile = vcardFile.getName();
                            Uri uri = Uri.fromFile(vcardFile);
                            try {
                                sendAttachFile(uri, 7, -1L, _vcardHeader + _vcardBody);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            break;
                        } else {
                            contactToken = _vcardHeader + _vcardBody;
                        }
                    } else {
                        ContactUtils cu = new ContactUtils(this, null, null, false);
                        BaseMember bm = (BaseMember) addMembs[0];

                        contactToken = cu.makeAddrViewInChat(Long.toString(bm.getId()), bm.getName(), null);
                    }
                } else {
                    contactToken = data.getStringExtra("contactToken");
                }

                if (contactToken != null) {
                    ChatMessage msg = new ChatMessage(ownerPhone, contactToken, null, 5, -1L, _roomInfo.getCountofChatMembers(), System.currentTimeMillis());
                    msg.setOwnerID(0l);
                    msg.timerSet = _timerSet;
                    msg.secKeyVer = (chatRoomSecKeysItem != null) ? chatRoomSecKeysItem.getSecretKeyVer() : 0L;

                    long msgID = _manager.addMessage(_roomInfo.getID(), msg, _roomInfo.getCountofChatMembers(), 0, 0, true);
                    _sendMsgNo.add(msgID);
                    refreshList();

                    if (_roomInfo.isSecure == 1)
                        contactToken = ChatTools.encodeMsg(contactToken, chatRoomSecKeysItem.getSecretKey());

                    if (Build.VERSION.SDK_INT >= 11) {
                        new DoChatNetWorker(this, this, false, _roomInfo, !DoChatNetWorker.canWork()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                                new String[] {Integer.toString(12), contactToken, Long.toString(msgID), String.valueOf(_timerSet),
                                        String.valueOf(_roomInfo.isSecure), (chatRoomSecKeysItem != null ? String.valueOf(chatRoomSecKeysItem.getSecretKeyVer()) : "0")});
                    } else {
                        new DoChatNetWorker(this, this, false, _roomInfo, !DoChatNetWorker.canWork()).execute(new String[] {Integer.toString(12), contactToken, Long.toString(msgID), String.valueOf(_timerSet),
                                String.valueOf(_roomInfo.isSecure), (chatRoomSecKeysItem != null ? String.valueOf(chatRoomSecKeysItem.getSecretKeyVer()) : "0")});
                    }
                }
                break;
            case 4:
                String ical = data.getStringExtra("iCalendar");

                ChatMessage msg = new ChatMessage(ownerPhone, ical, "N", null, 6, -1L, _roomInfo.getCountofChatMembers(), System.currentTimeMillis());
                msg.setOwnerID(0l);
                msg.timerSet = _timerSet;
                msg.secKeyVer = (chatRoomSecKeysItem != null) ? chatRoomSecKeysItem.getSecretKeyVer() : 0L;

                long msgID = _manager.addMessage(_roomInfo.getID(), msg, _roomInfo.getCountofChatMembers(), 0, 0, true);
                _sendMsgNo.add(msgID);
                refreshList();

                if (_roomInfo.isSecure == 1)
                    ical = ChatTools.encodeMsg(ical, chatRoomSecKeysItem.getSecretKey());

                if(Build.VERSION.SDK_INT >= 11) {
                    new DoChatNetWorker(this, this, false, _roomInfo, !DoChatNetWorker.canWork()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                            new String[] {Integer.toString(13), ical, Long.toString(msgID), String.valueOf(_timerSet),
                                    String.valueOf(_roomInfo.isSecure), (chatRoomSecKeysItem != null ? String.valueOf(chatRoomSecKeysItem.getSecretKeyVer()) : "0")});
                } else {
                    new DoChatNetWorker(this, this, false, _roomInfo, !DoChatNetWorker.canWork()).execute(new String[] {Integer.toString(13), ical, Long.toString(msgID), String.valueOf(_timerSet),
                            String.valueOf(_roomInfo.isSecure), (chatRoomSecKeysItem != null ? String.valueOf(chatRoomSecKeysItem.getSecretKeyVer()) : "0")});
                }

                break;
            case 35:
                if (data.hasExtra("_cloudActionTo")) {
                    addCloudItem(data);
                    break;
                }

                int shareType = data.getIntExtra("ezgallery.return.sharetype", -1);
                if (shareType == -2) {
                    all_path = data.getStringArrayExtra("ezgallery.return.paths");

                    bExit = false;
                    idx = 0;
                    while(!bExit && idx < all_path.length) {
                        try {
                            sendImageFiles(all_path, idx++);
                            bExit = true;
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    break;
                }

                ArrayList<String> sfileList = data.getStringArrayListExtra("com.syravio.androidfilebrowser.filePathRet");
                int usePreviewImage = data.getIntExtra("ezgallery.return.usethumb", 0);

                if (sfileList != null && sfileList.size() > 0)
                    shareFile4Local(sfileList, usePreviewImage);
                break;
            case 90:
                if (mAdapter != null) {
                    mAdapter.checkFontSize(this);
                    mAdapter.notifyDataSetChanged();
                }
                break;
            case 88:
                // 멤버 추가
                addMembs = data.getParcelableArrayExtra("_selItems");

                String targetUopks = "";
                if (_roomInfo.getRoomType().equals("0")) {
                    BaseMember pmemb[] = _roomInfo.getChatMembers();

                    ArrayList<BaseMember> newMem = new ArrayList<BaseMember>();

                    for (int i = 0; i < pmemb.length; i++)
                        newMem.add(pmemb[i]);

                    for (int i = 0; i < addMembs.length; i++)
                        newMem.add((BaseMember) addMembs[i]);

                    makeNewChatRoom(newMem, false);
                } else {
                    if ((_roomInfo.getChatMembers().length + addMembs.length) > ChatTools.MAX_CHATMEMBERS) {
                        AndroidTools.showCustomDialog(this, 9001, getString(R.string.msg_chat_maxuser, ChatTools.MAX_CHATMEMBERS));
                    } else {
                        String secureKeys4make = "";
                        StringBuilder sb = new StringBuilder();
                        long curNows4Sec = (System.currentTimeMillis() / 1000L);
                        String chatEncKey;
                        for (int i = 0; i < addMembs.length; i++) {
                            BaseMember bm = (BaseMember) addMembs[i];
                            targetUopks = targetUopks + bm.getUOPK() + "%";
                            if ((_roomInfo.isSecure == 1) && (bm._keyExpire > curNows4Sec) && (bm._secureKey != null)) {
                                chatEncKey = RSATools.encodeChatKey4Member(bm._secureKey, bm._keyExpire, chatRoomSecKeysItem.getSecretKey());
                                sb.append(bm.getUOPK()).append(";").append(chatEncKey).append("%");
                            }
                        }

                        if (_roomInfo.isSecure == 1)
                            secureKeys4make = sb.toString();

                        if (Build.VERSION.SDK_INT >= 11) {
                            new DoChatNetWorker(this, this, false, _roomInfo, !DoChatNetWorker.canWork()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                                    new String[] {Integer.toString(2), targetUopks, String.valueOf(_timerSet),
                                            String.valueOf(_roomInfo.isSecure), secureKeys4make, (chatRoomSecKeysItem != null ? String.valueOf(chatRoomSecKeysItem.getSecretKeyVer()) : "0")});
                        } else {
                            new DoChatNetWorker(this, this, false, _roomInfo, !DoChatNetWorker.canWork()).execute(new String[] {Integer.toString(2), targetUopks, String.valueOf(_timerSet),
                                    String.valueOf(_roomInfo.isSecure), secureKeys4make, (chatRoomSecKeysItem != null ? String.valueOf(chatRoomSecKeysItem.getSecretKeyVer()) : "0")});
                        }
                    }
                }
                break;

            default:
                break;
        }
    }

    @Override
    public void onBackPressed() {

        Log.d("ChatView", "onBackPressed:" + _backMode + " " + NeMoimActivity.getInstance());
        if (_backMode != 0 && NeMoimActivity.getInstance() != null) {
            super.onBackPressed();
        } else {
            this.finish();
            Intent it = new Intent(this, NeMoimActivity.class);
            it.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

            startActivity(it);
        }
    }

    public void refreshList(boolean bDriect) {

        if (!bWork) {
            bWork = true;

            if (bDriect) {
                if (mAdapter == null) {
                    resetDBAdapter(true, mFirstVisiblePos);
                } else
                    refreshRun.run();

                initReportSpamLayout();
            } else {
                mHandler.post(refreshRun);
            }
            bWork = false;
        }
    }

    public void refreshList() {
        refreshList(true);
    }

    public void resetDBAdapter(boolean bRefresh, int selectionPos) {
        if (_roomInfo != null && _roomInfo.getID() > 0) {
            MoimDBAdapter dba;
            dba = MoimDBAdapter.getInstance(this);
            _roomInfo = ChatDataManager.getInstance(this).refreshRoomInfo(_roomInfo);

            totalmsgcount = dba.getCountChatMessage(_roomInfo.getID(), 0);

            if (NeMoimActivity.getInstance() != null) {
                NeMoimActivity.getInstance().updateBadgeInfoByThread(3);
            } else {
                AndroidTools.badgeCountUpdate(this);
            }

            mDBCursor = dba.fetchChatMessage(_roomInfo.getID(), pagelimit, -1, false, false);
            if (Build.VERSION.SDK_INT < 11)
                startManagingCursor(mDBCursor);

            if (mAdapter == null) {
                mAdapter = new ChatViewDBAdapter(
                        this, mDBCursor, _roomInfo,
                        btnSentFailLitener, btnAttachFileListener, longClickListener, txtMsgClickListener);
                mAdapter.setProfileListener(profileClickListener);
                mLvChatView.getRefreshableView().setAdapter(mAdapter);
            } else {
                mAdapter.changeCursor(mDBCursor);
            }
        }

        if (mAdapter != null) {
            if (selectionPos != -1 && !bLastItemIsShown) {
                mLvChatView.getRefreshableView().setSelection(selectionPos);
            } else {
                mLvChatView.getRefreshableView().setSelection(mAdapter.getCursor().getCount());
            }
        }
    }
}

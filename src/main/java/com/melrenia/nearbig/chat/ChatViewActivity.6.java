package com.melrenia.nearbig.chat;

import android.annotation.TargetApi;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Parcelable;
import android.text.Editable;
import android.text.Selection;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Toast;

import com.melrenia.app.CustomDialog;
import com.melrenia.nearbig.AddrbookSelectActivity;
import com.melrenia.nearbig.EzActivity;
import com.melrenia.nearbig.NeMoimActivity;
import com.melrenia.nearbig.R;
import com.melrenia.nearbig.conf.NMConfiguration;
import com.melrenia.nearbig.data.AttachFileInfo;
import com.melrenia.nearbig.data.BaseMember;
import com.melrenia.nearbig.data.ChatRoomInfo;
import com.melrenia.nearbig.data.ChatRoomSecKeysItem;
import com.melrenia.nearbig.data.EmoData;
import com.melrenia.nearbig.data.FileItem;
import com.melrenia.nearbig.db.MoimDBAdapter;
import com.melrenia.nearbig.listener.AsyncTaskerUIListener;
import com.melrenia.nearbig.listener.FileDownloadRequestListener;
import com.melrenia.nearbig.listener.RefreshUIListener;
import com.melrenia.nearbig.manager.ChatDataManager;
import com.melrenia.nearbig.setting.SettingChatRoom;
import com.melrenia.nearbig.worker.DoChatNetWorker;
import com.melrenia.punch.PunchClient;
import com.melrenia.util.AndroidTools;
import com.melrenia.util.AppPermissionUtil;
import com.melrenia.util.NetUtils;
import com.melrenia.util.RSATools;
import com.melrenia.util.ToolTip;
import java.io.File;
import java.util.ArrayList;

/**
 * Chat room screen. It starts network work through DoChatNetWorker, and it also serves as that
 * worker's UI listener and as the listener for file download requests.
 */
public class ChatViewActivity extends EzActivity implements AsyncTaskerUIListener, RefreshUIListener, View.OnClickListener, FileDownloadRequestListener {

    private ChatDataManager _manager;
    private Cursor mDBCursor;
    private ChatViewDBAdapter mAdapter;

    private boolean bOpenedAttachMenu = false;
    private EditText mMessage;

    private int _nextAction = -1;
    private Intent _intentNext;

    private ChatRoomInfo _roomInfo;

    private long _sgroupId = -1;
    private long _sgroupSeq = -1;

    private FileItem _selFileItem = null;
    private AttachFileInfo _attachedFileInfo = null;
    private File _attachedFile = null;
    private int _contextMenuOpenType = 0; // 1: sent files list

    // for redo after choosing temp room
    private int _requestCodeNext;
    private int _resultCodeNext;
    private long _timerSet = 0L;

    private boolean bMakedRoomFirst = true;


    ////////////////////////////////////////////////////////////////////////////////////////////////////
    // activity handler

    @Override
    protected void onNewIntent(Intent intent) {
        bMakedRoomFirst = true;
        if (intent.getIntExtra("_execMode", 0) == 45) {
            // response for chat member invitation : roomInfo not yet changed. but exists in DB.
            Parcelable[] addMembs = intent.getParcelableArrayExtra("_selItems");
            // Each invited UOPK is followed by "%". With two members A and B this becomes "A%B%".
            // If nothing matches, the empty string is still sent as a parameter.
            String targetUopks = "";
            String secureKeys4make = "";
            StringBuilder sb = new StringBuilder();

            // secure 체크
            long curNows4Sec = System.currentTimeMillis() / 1000L;
            // Read once before the loop, so every invited member's key is wrapped with the room's
            // latest secret key.
            ChatRoomSecKeysItem chatRoomSecKeysItem = _roomInfo.getLastSecKeyItem();
            for (int i = 0; i < addMembs.length; ++i) {
                BaseMember bm = (BaseMember) addMembs[i];
                targetUopks += bm.getUOPK() + "%";
                if (_roomInfo.isSecure == 1) {
                    // 유효한 secure key 만 재인증 시킨다.
                    // invite 요청 시에는 아직 roomInfo에 멤버가 들어가지 않아 멤버 정보를 가져올 수 없음.
                    if (bm._keyExpire > curNows4Sec && bm._secureKey != null) {
                        String chatEncKey = RSATools.encodeChatKey4Member(bm._secureKey, bm._keyExpire, chatRoomSecKeysItem.getSecretKey());
                        sb.append(bm.getUOPK()).append(";").append(chatEncKey).append("%");
                    }
                }
            }
            if (_roomInfo.isSecure == 1)
                secureKeys4make = sb.toString();

            // When offline, the invitation is dropped without any message to the user.
            if (NetUtils.isNetworkAvailable(this)) {
                // From API 11 on, plain execute() runs tasks one after another, so the thread pool
                // lets this worker run alongside others.
                if (Build.VERSION.SDK_INT >= 11) {
                    // Parameter order is: action 2, member list, timer, secure flag, key list, key
                    // version. The version is "0" when the room has no key item.
                    new DoChatNetWorker(this, this, false, _roomInfo, !DoChatNetWorker.canWork()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                            new String[]{Integer.toString(2), targetUopks, String.valueOf(_timerSet), String.valueOf(_roomInfo.isSecure), secureKeys4make,
                                    chatRoomSecKeysItem != null ? String.valueOf(chatRoomSecKeysItem.getSecretKeyVer()) : "0"});
                } else {
                    new DoChatNetWorker(this, this, false, _roomInfo, !DoChatNetWorker.canWork()).execute(new String[]{Integer.toString(2), targetUopks,
                            String.valueOf(_timerSet), String.valueOf(_roomInfo.isSecure), secureKeys4make, chatRoomSecKeysItem != null ? String.valueOf(chatRoomSecKeysItem.getSecretKeyVer()) : "0"});
                }
            }
        } else if (_roomInfo == null) {
            String roomNum = intent.getStringExtra("roomNum");
            _roomInfo = _manager.getRoomInfo(roomNum);
            _sgroupId = -1;
            _sgroupSeq = -1;
            if (_roomInfo == null) {
                finish();
            } else {
                initView(-1L);
            }
        } else {
            // The same room ID, or an ID the manager cannot resolve, leaves the current room
            // untouched.
            long roomID = intent.getLongExtra("roomID", -1);
            if (_roomInfo != null && roomID != _roomInfo.getID()) {
                ChatRoomInfo rinfo = _manager.getRoomInfo(roomID, true);
                if (rinfo != null) {
                    _roomInfo = rinfo;
                    _sgroupId = -1L;
                    _sgroupSeq = -1L;

                    setTitle(_roomInfo.getRoomName4Chat()); // reset title

                    checkLastMsgId(true);
                    _manager.checkTimerSetMessage(roomID, null, false);

                    if (NetUtils.isNetworkAvailable(this)) {
                        if (Build.VERSION.SDK_INT >= 11) {
                            new DoChatNetWorker(this, this, false, _roomInfo, !DoChatNetWorker.canWork()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                                new String[] { Integer.toString(0), _roomInfo.getRoomNum() });
                        } else {
                            new DoChatNetWorker(this, this, false, _roomInfo, !DoChatNetWorker.canWork()).execute(new String[] { Integer.toString(0),
                                    _roomInfo.getRoomNum() });
                        }
                    }

                    // The list is rebuilt and the unread count cleared only after _roomInfo points
                    // to the new room.
                    resetDBAdapter(true, -1);
                    _manager.setRoomUnReadCnt(_roomInfo.getID(), _roomInfo.getRoomTypeInt(), 0);
                }
            }
            // Only this branch clears the extra. The invitation and first-load branches leave the
            // intent as received.
            intent.removeExtra("roomNum");
        }

	    if (NeMoimActivity.getInstance() != null) NeMoimActivity.getInstance().closePopviewBanner();
    }

    /**
     * Reloads the room's last message ID from the DB. If that message has status 0, it is queued
     * as read. With bFirst, the sending and unread-count checks on stored messages also run.
     */
    private void checkLastMsgId(boolean bFirst) {
        MoimDBAdapter dba = MoimDBAdapter.getInstance(this);
        _roomInfo.setLastMsgId(dba.getLastChatRoomMsgId(_roomInfo.getID()));
        int status = dba.getChatMessageStatus(_roomInfo.getID(), _roomInfo.getLastMsgId());
        if (status == 0) {
            _manager.addReadMsgIds(_roomInfo.getRoomNum(), _roomInfo.getLastMsgId());
        }
        if (bFirst) {
            dba.checkChatMessageSending(_roomInfo.getID());
            dba.updateChatMessage4URCNT(_roomInfo.getID());
        }
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        super.onCreateOptionsMenu(menu);
        menu.add(0, 1, 0, getString(R.string.lb_common_chat_user_invite)).setIcon(android.R.drawable.ic_menu_add);
        menu.add(0, 2, 0, getString(R.string.lb_common_chatroom_out)).setIcon(android.R.drawable.ic_menu_close_clear_cancel);
	    menu.add(0, 5, 0, "debug").setIcon(android.R.drawable.ic_menu_agenda);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case 1: // invite members
                // A temporary room cannot take invitations yet.
                if (_roomInfo.isTempRoom()) {
                    Toast.makeText(this, R.string.msg_roomnotready, Toast.LENGTH_SHORT).show();
                    break;
                }
                Intent it = new Intent(this, AddrbookSelectActivity.class);
                it.putExtra("roomID", _roomInfo.getID());
                it.putExtra("_execMode", 46); // added invite members to chatroom
                if (_roomInfo.isSecure == 1)
                    it.putExtra("_secureChat", true);
                if (_roomInfo.getRoomType().equals("2")) {
                }
                // The result for 88 is not 8, 9, 90 or 1004, so it goes through the generic branch
                // of onActivityResult.
                startActivityForResult(it, 88);
                break;
            case 2:
                exitRoom();
                break;

            case 3: // setting
                it = new Intent(this, SettingChatRoom.class);
                it.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                it.putExtra("SETMODE", SettingChatRoom.SET_MODE_CHATROOM);
                // Results for 90 are handled before the RESULT_OK check, so font changes apply
                // even when settings are left with cancel.
                startActivityForResult(it, 90);
                break;
		    case 5:
			    ToolTip.debugCursor(mDBCursor);
			    Cursor c = MoimDBAdapter.getInstance(this).getDatabase().query("ChatMembers", null, "roomID=" + _roomInfo.getID(), null, null, null, null);
			    ToolTip.debugCursor(c);
			    c.close();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        // No item is added unless a file was selected before the menu opened.
        if (_selFileItem != null) {
            @SuppressWarnings("unused")
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;

            MenuInflater inflater = getMenuInflater();

            menu.setHeaderView(AndroidTools.getSFileContextMenuHeader(this, _selFileItem.fileName));

            if (_contextMenuOpenType == 1) {
                inflater.inflate(R.menu.chat_sentfile_context_menu, menu);
                Cursor c = MoimDBAdapter.getInstance(this).getSHistory(_selFileItem.ownerUopk, _selFileItem.fileid);
                // -9 is kept when there is no sent-history row or its status is null. Either way
                // the second item stays hidden, since only a positive status shows it.
                int shstatus = -9;
                if (c.getCount() > 0) {
                    int idxS = c.getColumnIndex("status");
                    if (!c.isNull(idxS))
                        shstatus = c.getInt(idxS);
                }
                c.close();
                _selFileItem.shstatus = shstatus;

                // Index 1 depends on the item order in chat_sentfile_context_menu.
                if (_selFileItem.shstatus > 0)
                    menu.getItem(1).setVisible(true);
                else
                    menu.getItem(1).setVisible(false);
            } else {
                inflater.inflate(R.menu.chat_file_context_menu, menu);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        super.onContextItemSelected(item);

        // Both storage permissions are checked for every item, even for the cancel item, which
        // does not use them.
        boolean bREAD_EXTERNAL_STORAGE = AppPermissionUtil.checkSelfPermission(this, "android.permission.READ_EXTERNAL_STORAGE");
        boolean bWRITE_EXTERNAL_STORAGE = AppPermissionUtil.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE");

        switch (item.getItemId()) {
            case R.id.chat_file_ctxmenu_openwith:
                if (_contextMenuOpenType == 1) {

                    if (bREAD_EXTERNAL_STORAGE && bWRITE_EXTERNAL_STORAGE) {
                        AndroidTools.sharedFileClick(this, 5, _selFileItem, this, _roomInfo, null);
                    } else {
                        ArrayList<String> arrReqPermission = new ArrayList<>();

                        if (!bREAD_EXTERNAL_STORAGE) {
                            arrReqPermission.add("android.permission.READ_EXTERNAL_STORAGE");
                        }
                        if (!bWRITE_EXTERNAL_STORAGE) {
                            arrReqPermission.add("android.permission.WRITE_EXTERNAL_STORAGE");
                        }

                        // Request code 0 is not handled in onRequestPermissionsResult, so after
                        // granting, the user has to pick the item again.
                        AppPermissionUtil.requestPermission(this, null, arrReqPermission.toArray(new String[0]), 0);
                    }

                } else
                    AndroidTools.openLinkApp(this, _attachedFile);
                break;

            case R.id.chat_file_ctxmenu_save:
                if (bREAD_EXTERNAL_STORAGE && bWRITE_EXTERNAL_STORAGE) {
                    String savedDir = NMConfiguration.getInstance(this).getNearFileSFDirPath();
                    // getName() drops any directory part of the stored name, so the copy always
                    // lands directly in savedDir.
                    File savedF = new File(savedDir, new File(_attachedFileInfo.fileName).getName());
                    // An existing file with the same name is kept as is. Copy failures are only
                    // logged.
                    if (!savedF.exists()) {
                        try {
                            AndroidTools.copyFile(_attachedFile, savedF);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                } else {
                    ArrayList<String> arrReqPermission = new ArrayList<>();

                    if (!bREAD_EXTERNAL_STORAGE) {
                        arrReqPermission.add("android.permission.READ_EXTERNAL_STORAGE");
                    }
                    if (!bWRITE_EXTERNAL_STORAGE) {
                        arrReqPermission.add("android.permission.WRITE_EXTERNAL_STORAGE");
                    }

                    AppPermissionUtil.requestPermission(this, null, arrReqPermission.toArray(new String[0]), 0);
                }

                break;

            case R.id.chat_file_ctxmenu_transcancel:
                CustomDialog.Builder customBuilder = new CustomDialog.Builder(this);
                String msg = "\"" + ToolTip.cut1(_selFileItem.fileName, 20, true) + "\"";
                msg += " " + getString(R.string.msg_cenc_cva_upload_stop);
                customBuilder.setTitle(R.string.lb_common_sharedfile_upload).setMessage(msg).setPositiveButton(getString(R.string.lb_ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        final MoimDBAdapter dba = MoimDBAdapter.getInstance(ChatViewActivity.this);
                        dba.deleteSHistory(_selFileItem.ownerUdpk, _selFileItem.fileid);
                        // For status 6, only the local history row is removed. No reject is sent
                        // and no transfer is halted.
                        if (_selFileItem.shstatus != 6) {
                            // Format: "0;fileid;fileuid;ownerUdpk%".
                            String rejectInfos = "0;" + _selFileItem.fileid + ";" + _selFileItem.fileuid + ";" + _selFileItem.ownerUdpk + "%";
                            int nSHJob = dba.getCountSHJob(99, _selFileItem.ownerUdpk);
                            int nAskedSHJob = dba.getCountSHJob(97, _selFileItem.ownerUdpk);
                            String noRelatedUser = "";
                            // The owner is reported as unrelated only when no job of type 99 or 97
                            // remains for that owner. Otherwise an empty string is sent.
                            if (nSHJob == 0 && nAskedSHJob == 0) noRelatedUser = _selFileItem.ownerUdpk + "%";

                            if (Build.VERSION.SDK_INT >= 11) {
                                new DoChatNetWorker(ChatViewActivity.this, ChatViewActivity.this, true, _roomInfo, !DoChatNetWorker.canWork())
                                        .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{Integer.toString(154), rejectInfos, noRelatedUser });
                            } else {
                                new DoChatNetWorker(ChatViewActivity.this, ChatViewActivity.this, true, _roomInfo, !DoChatNetWorker.canWork())
                                        .execute(new String[]{Integer.toString(154), rejectInfos, noRelatedUser});
                            }
                            // Transfers are halted only when a PunchClient instance exists.
                            PunchClient _punchC = PunchClient.getInstance(null);
                            if (_punchC != null)
                                _punchC.halt(_selFileItem.ownerUdpk, _selFileItem.fileid);
                        }
                    }
                }).setNegativeButton(R.string.lb_close, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

                Dialog dlg = customBuilder.create();
                dlg.show();
        }
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Cleared for every result, including the early returns below.
        bOpenedAttachMenu = false;
        // execute before check resultCode
        if (requestCode == 1004) {
            return;
        } else if (requestCode == 90) {
            // 채팅방 정보 바뀐 후 setting activity로부터 받은 결과
            if (resultCode == RESULT_OK && intent != null) {
                if (intent.getBooleanExtra("_exitRoom", false)) {
                    // exit room
                    finish();
                    return;
                } else if (intent.getBooleanExtra("_inviteMember", false)) {
                    processAttach(88, resultCode, intent);
                }
            }
            if (mAdapter != null) {
                mAdapter.checkFontSize(this);
                mAdapter.notifyDataSetChanged();
            }
            return;
        }

        // The branches below assume a non-null intent, which they only get with RESULT_OK.
        if (resultCode != RESULT_OK) return; // not processed

        if (requestCode == 9) {
            if (intent.getIntExtra("action", 0) == 2) {
                // Action 2 places a call to the URI returned by the picker.
                Intent i = new Intent(Intent.ACTION_CALL, intent.getData());
                this.startActivity(i);
            }
        } else if (requestCode == 8) {
            EmoData edata = intent.getParcelableExtra("_emoItem");
            // Type 1 is appended to the draft as an emoticon. Any other type is sent at once.
            if (edata.type == 1) {
                if (mAdapter != null) {
                    mMessage.setText(ChatTools.getInstance(this).getEmoText(mMessage.getText().toString() + edata.getEmoPattern(), mAdapter.getEmoticonHeight(), false, 0L, null));
                } else {
                    // Without an adapter, the height comes from the room's font size setting.
                    int fontH = AndroidTools.getFontHeight(_roomInfo.getRoomSet().fontSize, this.getResources(), false);
                    mMessage.setText(ChatTools.getInstance(this).getEmoText(mMessage.getText().toString() + edata.getEmoPattern(), fontH, false, 0L, null));
                }
                // setText moves the cursor, so it is put back at the end of the draft.
                int position = mMessage.length();
                Editable etext = mMessage.getText();
                Selection.setSelection(etext, position);
            } else {
                sendMessage(edata.getEmoPattern());
            }

        } else {
            // The room must exist on the server before a file can be attached, so the result is
            // kept and makeRoom runs first.
            if (_roomInfo.isTempRoom()) {
                // 임시채팅방에서 파일/사진 선택 직후
                _requestCodeNext = requestCode;
                _resultCodeNext = resultCode;
                _intentNext = intent;
                _nextAction = 19;
                makeRoom(null, false);
            } else {
                processAttach(requestCode, resultCode, intent);
            }
        }
    }

    @Override
    @TargetApi(23)
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only the contacts request is handled here. For other codes nothing is retried.
        if (60001 == requestCode) {
            boolean bWRITE_CONTACTS = AppPermissionUtil.checkSelfPermission(this, "android.permission.WRITE_CONTACTS");
            boolean bREAD_CONTACTS = AppPermissionUtil.checkSelfPermission(this, "android.permission.READ_CONTACTS");
            if (bWRITE_CONTACTS && bREAD_CONTACTS) { AppPermissionUtil.sendIntentCheckAddrbook(this); }
        }

    }
}

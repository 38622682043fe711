/*
 * Runs one chat or shared-file server request per execution on a background thread and feeds the
 * server's reply into local chat data and the caller's UI listener. doInBackground reads a numeric
 * command from the first string argument, or replays a stored job when a job ID was given, and
 * calls the matching ChatProtocolHelper method; file attachments are instead read, optionally
 * AES-encrypted and uploaded in chunks through AttachFileRequest. Each parameter map of the
 * resulting ChatResponse is offered first to the listener and otherwise parsed by ChatDataManager,
 * which collects room IDs to refresh. onPostExecute then reports the result, posts notifications,
 * updates badges, settles the job record and may queue a follow-up receive job.
 */
package com.melrenia.nearbig.worker;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;
import android.widget.ProgressBar;

import com.melrenia.nearbig.NeMoimActivity;
import com.melrenia.nearbig.R;
import com.melrenia.nearbig.chat.ChatTools;
import com.melrenia.nearbig.chat.ChatViewDBAdapter;
import com.melrenia.nearbig.conf.NMConfiguration;
import com.melrenia.nearbig.data.AttachFileInfo;
import com.melrenia.nearbig.data.BaseMember;
import com.melrenia.nearbig.data.ChatRoomInfo;
import com.melrenia.nearbig.data.ChatRoomSecKeysItem;
import com.melrenia.nearbig.db.MoimDBAdapter;
import com.melrenia.nearbig.listener.AsyncTaskerUIListener;
import com.melrenia.nearbig.listener.AysncTaskerDef;
import com.melrenia.nearbig.manager.ChatDataManager;
import com.melrenia.nearbig.manager.PresenceManager;
import com.melrenia.nearbig.protocol.AttachFileRequest;
import com.melrenia.nearbig.protocol.ChatProtocolHelper;
import com.melrenia.nearbig.protocol.ChatRequest;
import com.melrenia.nearbig.protocol.ChatResponse;
import com.melrenia.nearbig.service.MoimService;
import com.melrenia.util.AESCryptS;
import com.melrenia.util.AndroidTools;
import com.melrenia.util.ByteUtils;
import com.melrenia.util.ImageUtils;
import com.melrenia.util.NetUtils;
import com.melrenia.util.PropertyUtil;
import com.melrenia.util.ToolTip;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Map;

import javax.crypto.Cipher;

/**
 * Takes string arguments whose first element is the command number; the remaining elements are
 * positional and their meaning and required count depend on that command. The result is 0 when the
 * work was skipped and 1 when a response was processed.
 */
public class DoChatNetWorker extends AsyncTask<String, Integer, Long> {
    /**
     * Process-wide timestamp in milliseconds, set only after the network, login and
     * startup-counter checks in doInBackground pass, so it reflects the last request that actually
     * went out.
     */
    private static long _lastWorkedTime = 0;
    /**
     * The most recently started worker that is not in quick mode; canWork inspects it and it is
     * cleared again in onPostExecute or onCancelled when it still points at the same object.
     */
    private static DoChatNetWorker _instance = null;

    private Context _context = null;
    private AsyncTaskerUIListener _listener;
    private ProgressDialog _progressDlg = null;
    private boolean _bProgress;
    private int _command;
    private String _sendMsgID;
    /**
     * Set true at the end of doInBackground and again in onPostExecute and onCancelled, so canWork
     * treats a worker as finished as soon as its background part returns.
     */
    private boolean _bOKDone = false;
    private boolean _bUpdateInfo = false;
    /**
     * Only the first constructor sets this; with the other constructors it stays null and
     * onProgressUpdate then never touches an attachment progress bar.
     */
    private ChatViewDBAdapter _adapter = null;
    private ChatRoomInfo _roomInfo = null;
    /**
     * The single response whose result code and message are passed to the listener and used to
     * mark the job as done or failed; stays null when a guard in doInBackground returns early.
     */
    private ChatResponse _res = null;
    /**
     * Room IDs collected by processResponse for rooms other than the active one; onPostExecute
     * lets the listener claim them and notifies about the rest.
     */
    ArrayList<Long> updateRoom = null;

    /**
     * When true, this worker is not registered in the static instance, so it neither blocks nor is
     * seen by canWork; the flag is also passed through to every protocol call.
     */
    private boolean _quickMode4MSGID = false;
    /**
     * A positive value means the request is a replay of a stored job: doInBackground sends
     * strData[1] through sendFailRetry instead of the command switch, and onPostExecute marks that
     * job done or failed.
     */
    private long _jobID = -1;
    /**
     * Room number given with command -1, handed back to the listener in onPostExecute.
     */
    private String _startChatRoomNum = null;
    /**
     * Optional extra key read by the add-group and add-file commands; it is attached to maps with
     * output mode 101 and appended to the listener's updateUI call.
     */
    private String _sfKey = null;

    public static long getLastWorkedTime() {
        return _lastWorkedTime;
    }

    /**
     * True when no worker is registered, when the registered one has finished its background work,
     * or when it is not in the RUNNING state, e.g. still PENDING or already FINISHED.
     */
    public static boolean canWork() {
        return (_instance == null || _instance._bOKDone || _instance.getStatus() != Status.RUNNING);
    }

    /**
     * Constructor for chat screens: no progress dialog, no stored job, and an adapter whose
     * attachment progress bars receive upload progress.
     */
    public DoChatNetWorker(Context context, AsyncTaskerUIListener listener, ChatViewDBAdapter adapter, ChatRoomInfo roomInfo) {
        _context = context;
        _listener = listener;
        _bProgress = false;
        _progressDlg = null;
        _adapter = adapter;
        _roomInfo = roomInfo;
        updateRoom = new ArrayList<Long>();
        _jobID = -1;
    }

    /**
     * Constructor that can show a spinner dialog while working and can carry a stored job ID for a
     * retry run; no adapter is set.
     */
    public DoChatNetWorker(Context context, AsyncTaskerUIListener listener, boolean bProgress, ChatRoomInfo roomInfo, long jobID) {
        _context = context;
        _listener = listener;
        _bProgress = bProgress;
        _progressDlg = null;
        _roomInfo = roomInfo;
        updateRoom = new ArrayList<Long>();
        _jobID = jobID;
    }

    /**
     * Same as the job constructor with no job (-1), plus the quick-mode flag that keeps this
     * worker out of the static instance.
     */
    public DoChatNetWorker(Context context, AsyncTaskerUIListener listener, boolean bProgress, ChatRoomInfo roomInfo, boolean bQuickMod4MSGID) {
        this(context, listener, bProgress, roomInfo, -1);
        _quickMode4MSGID = bQuickMod4MSGID;
    }

    /**
     * Runs on the UI thread before the background work: registers the worker unless in quick mode,
     * optionally shows the spinner dialog, and tells the listener work is starting.
     */
    @Override
    protected void onPreExecute() {
        if (_quickMode4MSGID == false) {
            _instance = this;
        }
        if (_bProgress) {
            _progressDlg = new ProgressDialog(_context);
            _progressDlg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            _progressDlg.setMessage(_context.getString(R.string.msg_common_server_checking));
            _progressDlg.setIndeterminate(false);
            _progressDlg.show();
        }
        if (_listener != null) {
            _listener.preExecute(3);
        }
        super.onPreExecute();
    }

    /**
     * Returns 0 without contacting the server when the network is down, no user key is stored, the
     * startup counter property is below 9, or no command is given. Otherwise it builds _res from
     * the command, then hands its parameter maps to processResponse and returns 1.
     */
    @Override
    protected Long doInBackground(String... strData) {
        long lnRecvMsg = 0;
        if (NetUtils.isNetworkAvailable(_context) == false || NMConfiguration.getInstance(NeMoimActivity.getContext()).getUOPK() < 0)
            return lnRecvMsg;
        if (PropertyUtil.getInstance(_context).getPropertyInt("firstWorkJob", 0) < 9) {
            return lnRecvMsg;
        }
        // Recorded only after the early guards, so skipped runs do not move the timestamp.
        _lastWorkedTime = System.currentTimeMillis();
        String readIds = null;
        int numberOfParams = strData.length;
        if (numberOfParams < 1) {
            return lnRecvMsg;
        }
        // A non-numeric first argument leaves the command at 0, which falls to the default branch
        // unless a job ID is set.
        _command = 0;
        try {
            _command = Integer.parseInt(strData[0]);
        } catch (Exception ex) {
        }
        // Job replays ignore the command switch entirely; _sendMsgID keeps whatever value it had,
        // which for a new worker is null.
        if (_jobID > 0) {
            _res = ChatProtocolHelper.sendFailRetry(strData[1], true, _quickMode4MSGID, false);
        } else {
            _sendMsgID = null;
            switch (_command) {
                // Command -1 only differs from a plain receive by keeping strData[1] as the room
                // to open, which onPostExecute passes back to the listener.
                case -1://시작할 채팅방 번호 보관 후 메세지 수신
                    _startChatRoomNum = strData[1];
                    // falls through
                case ChatRequest.IMODE_CHAT_RECVMSG://메세지 수신
                    // Most commands send the IDs of messages read so far along with the request;
                    // they are committed as sent only after a successful response, so failed
                    // requests resend the same IDs next time.
                    readIds = ChatDataManager.getInstance(_context).getReadMsgIds();
                    _res = ChatProtocolHelper.recvMessage(strData[1], readIds, _quickMode4MSGID, false);
                    if (MoimService.getInstance() != null) {
                        // The receive response carries the polling interval the background service
                        // should use for its next message check.
                        MoimService.getInstance().setCheckIntervalChatRecvMsg(_res.getHPI1());
                    }
                    break;
                case ChatRequest.IMODE_CHAT_MAKEROOM://채팅방 생성
                {
                    // The count includes the command itself, so room creation needs the command
                    // plus ten values; strData[4] is the client-side message ID used to match the
                    // reply.
                    if (numberOfParams != 11)
                        return lnRecvMsg;
                    _sendMsgID = strData[4];
                    BaseMember[] bmlist = null;
                    bmlist = _roomInfo.getChatMembers();
                    // Member UOPKs are taken from the room info object given to the constructor,
                    // not from the string arguments.
                    long[] masterUOPK = BaseMember.getUopk(bmlist, -1);
                    int type = 0;
                    try {
                        type = Integer.parseInt(strData[5]);
                    } catch (Exception ex) {
                    }
                    _res = ChatProtocolHelper.makeChatRoom(type, strData[1], masterUOPK,
                            strData[2], strData[3], strData[6], strData[7], strData[8], strData[9], strData[10], _quickMode4MSGID, false);
                }
                break;
                case ChatRequest.IMODE_CHAT_INVITE://초대
                {
                    readIds = ChatDataManager.getInstance(_context).getReadMsgIds();
                    _res = ChatProtocolHelper.inviteMember(_roomInfo.getRoomNum(), strData[1], readIds, strData[2], strData[3], strData[4], strData[5], _quickMode4MSGID, false);
                }
                break;
                case ChatRequest.IMODE_CHAT_EXITROOM://채팅방 나감
                    readIds = ChatDataManager.getInstance(_context).getReadMsgIds();
                    _res = ChatProtocolHelper.exitRoom(strData[1], readIds, _quickMode4MSGID, false);
                    break;
                case ChatRequest.IMODE_CHAT_SENDMSG://메세지 전송
                    // Six values after the command; strData[3] is the client message ID that
                    // processResponse attaches to output mode 4 maps.
                    if (numberOfParams != 7)
                        return lnRecvMsg;
                    _sendMsgID = strData[3];
                    readIds = ChatDataManager.getInstance(_context).getReadMsgIds();
                    _res = ChatProtocolHelper.sendMessage(_roomInfo.getRoomNum(), strData[1], strData[2], readIds, strData[4], strData[5], strData[6], _quickMode4MSGID, false);
                    break;
                case ChatRequest.IMODE_CHAT_ROOMINFO://채팅방 상세정보
                    readIds = ChatDataManager.getInstance(_context).getReadMsgIds();
                    _res = ChatProtocolHelper.getRoomInfo(strData[1], readIds, _quickMode4MSGID, false);
                    break;
                case ChatRequest.IMODE_CHAT_FORCEEXIT://대화방 강퇴
                    readIds = ChatDataManager.getInstance(_context).getReadMsgIds();
                    _res = ChatProtocolHelper.forceExitMember(_roomInfo.getRoomNum(), strData[1], readIds, _quickMode4MSGID, false);
                    break;
                case ChatRequest.IMODE_CHAT_FORWARDSECKEY://비밀키 전달
                    readIds = ChatDataManager.getInstance(_context).getReadMsgIds();
                    _res = ChatProtocolHelper.forwardSecureKey(_roomInfo.getRoomNum(), strData[1], strData[2], strData[3], readIds, _quickMode4MSGID, false);
                    break;
                case ChatRequest.IMODE_CHAT_REQUESTSECKEY://비밀키 요청
                    readIds = ChatDataManager.getInstance(_context).getReadMsgIds();
                    _res = ChatProtocolHelper.requestSecureKey(_roomInfo.getRoomNum(), strData[1], strData[2], strData[3], readIds, _quickMode4MSGID, false);
                    break;

                // Expects the command plus nine values: [1] client message ID, [2] file name, [3]
                // attach type, [4] source URI or path, [5] text, [6] show seconds, [7] secure
                // flag, [8] emoticon type, [9] key version used to pick the room secret key.
                case ChatRequest.IMODE_CHAT_SENDFILE://파일첨부
                {
                    if (numberOfParams != 10)
                        return lnRecvMsg;
                    _sendMsgID = strData[1];
                    int attachType = ToolTip.getIntValue(strData[3], 0);
                    Uri resourceUri = Uri.parse(strData[4]);
                    long lnShowSecond = ToolTip.getLongValue(strData[6], 0L);
                    int isSecure = ToolTip.getIntValue(strData[7], 0);
                    long userKey = ToolTip.getLongValue(strData[9], 0L);

                    byte[] bytetextMsg = null, bytefileMsg = null, byteExtraData = null;
                    // The key item is looked up even for rooms not flagged secure; the later
                    // payload branches decide on _roomInfo.isSecure, while the name and text
                    // encryption above depend on the strData[7] flag.
                    ChatRoomSecKeysItem rsInfo = _roomInfo.getSecKeyItem4Ver(_context, userKey);
                    // With the secure flag, the file name and text are AES-encrypted with the room
                    // key; any failure here produces an error response and leaves the switch
                    // before anything is uploaded.
                    if (isSecure == 1) {
                        try {
                            AESCryptS cryps = new AESCryptS(rsInfo.getSecretKey());
                            cryps.init("AES/ECB/PKCS7Padding", Cipher.ENCRYPT_MODE);
                            byte[] bbfileName = strData[2].getBytes();
                            bytefileMsg = cryps.encodeByte(bbfileName);
                            // For attach type 0 the first 400 characters of the text, cut by
                            // ChatTools so emoticons are kept whole, are also encrypted into the
                            // extra data field.
                            if (attachType == 0) {
                                byteExtraData = cryps.encodeByte(ChatTools.getInstance(_context).substring4emo(strData[5], 0, 400).getBytes());
                            }
                            if (strData[5] != null) {
                                bytetextMsg = cryps.encodeByte(strData[5].getBytes());
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                            String errMsg = _context.getString(R.string.msg_error_sendfile);
                            _res = new ChatResponse("resCode=7000&resMsg=" + ByteUtils.toHexString(errMsg.getBytes()));
                            break;
                        }
                    } else {
                        // Unencrypted type 0 sends no inline text because the text itself becomes
                        // the uploaded file body below.
                        if (attachType == 0) {
                            bytefileMsg = strData[2].getBytes();
                            bytetextMsg = null;
                        } else {
                            bytefileMsg = strData[2].getBytes();
                            if (strData[5] != null)
                                bytetextMsg = strData[5].getBytes();
                        }
                    }
                    // Attach types map to upload file types: 0 becomes 9, 1 becomes 1, 7 becomes
                    // 4, 2 becomes 2 and any other becomes 0.
                    int emoticonType = ToolTip.getIntValue(strData[8], 0);

                    AttachFileRequest fileReq = null;
                    InputStream inputStream = null;
                    AssetFileDescriptor fd = null;
                    File savefile = null;
                    File savefileSecure = null;
                    try {
                        int fileType;
                        long fileLen = 0;
                        // Type 0 writes the text into a temporary file named after the file name
                        // argument and uploads that file.
                        if (attachType == 0) {
                            fileType = 9;
                            File nf = new File(NMConfiguration.getInstance(_context).getNearFileTmpPath(), strData[2]);
                            try {
                                FileOutputStream fos = new FileOutputStream(nf);
                                fos.write(strData[5].getBytes());
                                fos.flush();
                                fos.close();
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                            savefile = nf;
                            // The encrypted copy is named after the client message ID; after a
                            // successful upload it is deleted and the plain file is kept under its
                            // saved name.
                            if (isSecure == 1) {
                                // 보안방은 암호화된 내용을 별도 파일로 만들어 업로드
                                savefileSecure = new File(NMConfiguration.getInstance(_context).getNearFileTmpPath(), _sendMsgID);
                                try {
                                    FileOutputStream fos = new FileOutputStream(savefileSecure);
                                    fos.write(bytetextMsg);
                                    fos.flush();
                                    fos.close();
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                                // Switching nf makes the URI, length and stream below refer to the
                                // encrypted copy, and clearing the inline text avoids sending it
                                // twice.
                                nf = savefileSecure;
                                bytetextMsg = null;
                            }
                            resourceUri = Uri.fromFile(nf);
                            fileLen = nf.length();
                            inputStream = new FileInputStream(nf);
                        } else if (attachType == 1) {
                            fileType = 1;
                            ByteArrayOutputStream baos = new ByteArrayOutputStream();
                            ImageUtils.makeJPEGUploadDecodeBitmapFile(resourceUri.getPath(), baos);
                            baos.flush();
                            if (_roomInfo.isSecure == 1) {
                                AESCryptS cryps = new AESCryptS(rsInfo.getSecretKey());
                                cryps.init("AES/ECB/PKCS7Padding", Cipher.ENCRYPT_MODE);
                                byte[] tempEncByte = cryps.encodeByte(baos.toByteArray());
                                inputStream = new ByteArrayInputStream(tempEncByte);
                                fileLen = tempEncByte.length;
                                Resources res = _context.getResources();
                                int _imgW = res.getDimensionPixelSize(R.dimen.photo_width_chat);
                                int _imgH = res.getDimensionPixelSize(R.dimen.photo_height_chat);
                                byte[] thumb = ChatTools.makeAttachThumb(resourceUri.getPath(), _imgW, _imgH);
                                byteExtraData = cryps.encodeByte(thumb);
                            } else {
                                inputStream = new ByteArrayInputStream(baos.toByteArray());
                                fileLen = baos.size();
                            }
                            // The stream already holds its own byte array copy, so the buffer can
                            // be released here.
                            baos.reset();
                            baos.close();
                        } else if (attachType == 7) {
                            fileType = 4;
                            File x = new File(resourceUri.getPath());
                            if (_roomInfo.isSecure == 1) {
                                AESCryptS cryps = new AESCryptS(rsInfo.getSecretKey());
                                cryps.init("AES/ECB/PKCS7Padding", Cipher.ENCRYPT_MODE);
                                int read = 0;
                                long fileSize = x.length();
                                byte[] tempFile = new byte[(int) fileSize];
                                FileInputStream tempfos = new FileInputStream(x);
                                // Loops because a single read may return fewer bytes than
                                // requested; each pass fills the array from the current offset
                                // onward.
                                while (read < fileSize) {
                                    int cnt = tempfos.read(tempFile, read, (int) fileSize - read);
                                    read += cnt;
                                }
                                tempfos.close();
                                byte[] tempEncByte = cryps.encodeByte(tempFile);
                                inputStream = new ByteArrayInputStream(tempEncByte);
                                fileLen = tempEncByte.length;
                            } else {
                                fileLen = x.length();
                                inputStream = new FileInputStream(x);
                            }
                        } else {
                            if (attachType == 2) {
                                fileType = 2;
                            } else {
                                fileType = 0;
                            }
                            // For type 0 payloads on external storage, any occurrence of the
                            // storage root path is stripped from the argument and the rest is
                            // resolved against the storage root again.
                            if (fileType == 0) {
                                File sdcard = Environment.getExternalStorageDirectory();
                                String fullFileName = strData[4].replaceAll(sdcard.getAbsolutePath(), "");
                                File x = new File(sdcard, fullFileName);
                                if (_roomInfo.isSecure == 1) {
                                    AESCryptS cryps = new AESCryptS(rsInfo.getSecretKey());
                                    cryps.init("AES/ECB/PKCS7Padding", Cipher.ENCRYPT_MODE);
                                    int read = 0;
                                    long fileSize = x.length();
                                    byte[] tempFile = new byte[(int) fileSize];
                                    FileInputStream tempfos = new FileInputStream(x);
                                    while (read < fileSize) {
                                        int cnt = tempfos.read(tempFile, read, (int) fileSize - read);
                                        read += cnt;
                                    }
                                    tempfos.close();
                                    byte[] tempEncByte = cryps.encodeByte(tempFile);
                                    inputStream = new ByteArrayInputStream(tempEncByte);
                                    fileLen = tempEncByte.length;
                                } else {
                                    fileLen = x.length();
                                    InputStream novelInputStream = new FileInputStream(x);
                                    inputStream = novelInputStream;
                                }
                            } else {
                                // Type 2 opens the URI through the content resolver, so its length
                                // comes from the asset descriptor rather than a File.
                                fd = _context.getContentResolver().openAssetFileDescriptor(resourceUri, "r");
                                if (_roomInfo.isSecure == 1) {
                                    AESCryptS cryps = new AESCryptS(rsInfo.getSecretKey());
                                    cryps.init("AES/ECB/PKCS7Padding", Cipher.ENCRYPT_MODE);
                                    int read = 0;
                                    long fileSize = fd.getLength();
                                    byte[] tempFile = new byte[(int) fileSize];
                                    InputStream jpegInputStream = fd.createInputStream();
                                    while (read < fileSize) {
                                        int cnt = jpegInputStream.read(tempFile, read, (int) fileSize - read);
                                        read += cnt;
                                    }
                                    jpegInputStream.close();
                                    byte[] tempEncByte = cryps.encodeByte(tempFile);
                                    inputStream = new ByteArrayInputStream(tempEncByte);
                                    fileLen = tempEncByte.length;
                                } else {
                                    fileLen = fd.getLength();
                                    inputStream = fd.createInputStream();
                                }
                            }
                        }
                        // Chunks are at most 600000 bytes and shrink to the payload size when it
                        // is smaller; e.g. a 1,500,000-byte payload is sent as 600000, 600000 and
                        // 300000 bytes if each read fills the buffer.
                        int uploadUnitMaxSize = 600000;
                        if (uploadUnitMaxSize > fileLen) {
                            uploadUnitMaxSize = (int) fileLen;
                        }
                        // One request object is reused for every chunk and disconnected in the
                        // finally block.
                        fileReq = new AttachFileRequest(_context, false, "YOUR_AES_KEY_16B");
                        byte[] byteArraySRC = new byte[uploadUnitMaxSize];
                        int nRead = 0; //이번에 읽은 길이
                        int nOffset = 0; //지금까지 전송한 총 길이
                        while ((nRead = inputStream.read(byteArraySRC)) != -1) {
                            //첫버퍼는 파일정보와 함께 전송
                            if (nOffset == 0) {
                                // Only the first chunk carries the room, file type, encrypted
                                // name, text, total length, secure flag, extra data, emoticon type
                                // and key version; later chunks send just offset, length and
                                // bytes.
                                fileReq.setUploadFile(ToolTip.getLongValue(_roomInfo.getRoomNum(), 0L), 0L, fileType, bytefileMsg, bytetextMsg, "        ", (int) fileLen, nOffset, nRead, byteArraySRC, lnShowSecond, isSecure, byteExtraData, emoticonType, userKey);
                            } else {
                                fileReq.setUploadFileSplitInfo(nOffset, nRead, byteArraySRC);
                            }
                            // Each chunk is sent synchronously before the next read, so result
                            // code and message ID are current when checked below.
                            fileReq.doWork(true);
                            nOffset += nRead;

                            // Progress is computed in long arithmetic to avoid overflow; with the
                            // example above the values are 40, 80 and 100 percent.
                            publishProgress((int) (100L * nOffset / fileLen));

                            // Success needs all bytes sent, result code 0 and a positive server
                            // message ID; a response with result code 0 but missing ID lets the
                            // loop keep reading.
                            if (nOffset == fileLen && fileReq.getResCode() == 0 && fileReq.getMsgId() > 0) {
                                _res = new ChatResponse("resCode=0&resMsg=");
                                // Type 0 renames the local text file to the name derived from
                                // room, message ID and file number, so later lookups find it
                                // locally; types 1 and 7 record their source path, other types
                                // none.
                                if (attachType == 0) {
                                    //target rename
                                    String newfileName = AttachFileInfo.getSavedFileName(_roomInfo.getRoomNum(), String.valueOf(fileReq.getMsgId()), String.valueOf(fileReq.getFileNo()), null);
                                    String newfileFullName = NMConfiguration.getInstance(_context).getNearFileTmpPath() + File.separator + newfileName;
                                    File nfx = new File(newfileFullName);
                                    savefile.renameTo(nfx);
                                    if (savefileSecure != null)
                                        savefileSecure.delete();
                                    _res.setMsgId4AttachFileRequet(_roomInfo.getRoomNum(), fileReq.getMsgId(), fileReq.getFileNo(), resourceUri.getPath(), attachType);
                                } else if (attachType == 1 || attachType == 7) {
                                    _res.setMsgId4AttachFileRequet(_roomInfo.getRoomNum(), fileReq.getMsgId(), fileReq.getFileNo(), resourceUri.getPath(), attachType);
                                } else {
                                    _res.setMsgId4AttachFileRequet(_roomInfo.getRoomNum(), fileReq.getMsgId(), 0L, null, attachType);
                                }
                                break;
                            }
                            // Any non-zero result code ends the upload immediately, with the
                            // server's message appended to the localized error text.
                            if (fileReq.getResCode() != 0) {
                                String errMsg = _context.getString(R.string.msg_error_sendfile) + "(" + fileReq.getResMsg() + ")";
                                _res = new ChatResponse("resCode=7001&resMsg=" + ByteUtils.toHexString(errMsg.getBytes()));
                                break;
                            }
                        }
                    } catch (FileNotFoundException ex) {
                        Log.d("ChatNet", "Exception:" + ex);
                        ex.printStackTrace();
                        String errMsg = _context.getString(R.string.msg_error_filenotfound);
                        _res = new ChatResponse("resCode=7000&resMsg=" + ByteUtils.toHexString(errMsg.getBytes()));
                    } catch (Exception ex) {
                        Log.d("ChatNet", "Exception:" + ex);
                        ex.printStackTrace();
                        String errMsg = _context.getString(R.string.msg_error_sendfile);
                        _res = new ChatResponse("resCode=7000&resMsg=" + ByteUtils.toHexString(errMsg.getBytes()));
                    } finally {
                        // Runs on every path, including errors and the success break, so the
                        // connection and streams never outlive this command.
                        if (fileReq != null) {
                            fileReq.forceDisconnect();
                        }
                        if (inputStream != null) {
                            try {
                                inputStream.close();
                            } catch (Exception x) {
                            }
                        }
                        if (fd != null) {
                            try {
                                fd.close();
                            } catch (Exception x) {
                            }
                        }
                    }
                }
                break;
                // Contact cards and calendar entries go through the generic sendMessage with their
                // own mode; strData[2] is the client message ID and no second text is sent.
                case ChatRequest.IMODE_CHAT_SENDVCARD: {
                    if (numberOfParams != 6) {
                        return lnRecvMsg;
                    }
                    _sendMsgID = strData[2];
                    readIds = ChatDataManager.getInstance(_context).getReadMsgIds();
                    _res = ChatProtocolHelper.sendMessage(ChatRequest.IMODE_CHAT_SENDVCARD, _roomInfo.getRoomNum(), strData[1], null, readIds, strData[3], strData[4], strData[5], _quickMode4MSGID, false);
                }
                break;
                case ChatRequest.IMODE_CHAT_SENDVCAL: {
                    if (numberOfParams != 6) {
                        return lnRecvMsg;
                    }
                    _sendMsgID = strData[2];
                    readIds = ChatDataManager.getInstance(_context).getReadMsgIds();
                    _res = ChatProtocolHelper.sendMessage(ChatRequest.IMODE_CHAT_SENDVCAL, _roomInfo.getRoomNum(), strData[1], null, readIds, strData[3], strData[4], strData[5], _quickMode4MSGID, false);
                }
                break;
                // Shared-file and cloud messages also record strData[2] as the client message ID.
                case ChatRequest.IMODE_CHAT_SENDMSG4SFILE: {
                    if (numberOfParams != 6)
                        return lnRecvMsg;
                    _sendMsgID = strData[2];
                    readIds = ChatDataManager.getInstance(_context).getReadMsgIds();
                    _res = ChatProtocolHelper.sendMessage4Sfile(_roomInfo.getRoomNum(), strData[1], readIds, strData[3], strData[4], strData[5], _quickMode4MSGID, false);
                }
                break;
                case ChatRequest.IMODE_CHAT_SENDMSG4CLOUD: {
                    if (numberOfParams != 6)
                        return lnRecvMsg;
                    _sendMsgID = strData[2];
                    readIds = ChatDataManager.getInstance(_context).getReadMsgIds();
                    _res = ChatProtocolHelper.sendMessage4Cloud(_roomInfo.getRoomNum(), strData[1], readIds, strData[3], strData[4], strData[5], _quickMode4MSGID, false);
                }
                break;

                case ChatRequest.IMODE_CHAT_COLLECTMSG://메세지 저장
                {
                    if (numberOfParams != 3) {
                        return lnRecvMsg;
                    }
                    readIds = ChatDataManager.getInstance(_context).getReadMsgIds();
                    _res = ChatProtocolHelper.collectMsg(strData[1], strData[2], readIds, _quickMode4MSGID, false);
                }
                break;
                case ChatRequest.IMODE_CHAT_SETTIMER://채팅방 자동삭제기능
                {
                    if (numberOfParams != 3) {
                        return lnRecvMsg;
                    }
                    readIds = ChatDataManager.getInstance(_context).getReadMsgIds();
                    _res = ChatProtocolHelper.setTimer(strData[1], strData[2], readIds, _quickMode4MSGID, false);
                }
                break;
                // The only chat command here that sends no read message IDs, so no commit happens
                // after it.
                case ChatRequest.IMODE_REQUESTED_CFILE_DOWNLOAD: {
                    if (numberOfParams != 4) {
                        return lnRecvMsg;
                    }
                    _res = ChatProtocolHelper.requestedCloudFileDownload(strData[1], strData[2], strData[3], _quickMode4MSGID, false);
                }
                break;
                // Needs at least six entries; a seventh is kept as the key returned to the
                // listener.
                case ChatRequest.IMODE_SFILE_ADDSGROUP://워치리스트 추가
                    if (numberOfParams < 6)
                        return lnRecvMsg;
                    _res = ChatProtocolHelper.addSharedGroup(strData[1], strData[2], strData[3], strData[4], strData[5], _quickMode4MSGID, false);
                    _sfKey = numberOfParams > 6 ? strData[6] : null;
                    break;
                // Renames the group first and updates members only when the rename succeeded and
                // strData[4] is non-empty, so _res ends up holding the result of the last call
                // made.
                case ChatRequest.IMODE_SFILE_EDTSGROUPNAME://워치리스트 편집
                    if (numberOfParams != 5)
                        return lnRecvMsg;
                    _res = ChatProtocolHelper.editSharedGroupName(strData[1], strData[2], strData[3], _quickMode4MSGID, false);
                    if (_res.isSuccess() && strData[4].length() > 0) {
                        _res = ChatProtocolHelper.editSharedGroupMems(strData[1], strData[4], _quickMode4MSGID, false);
                    }
                    break;
                case ChatRequest.IMODE_SFILE_DELSGROUP://워치리스트 삭제
                    if (numberOfParams != 2)
                        return lnRecvMsg;
                    _res = ChatProtocolHelper.delSharedGroup(strData[1], _quickMode4MSGID, false);
                    break;
                // At least three entries; an optional fourth is kept as the key.
                case ChatRequest.IMODE_SFILE_ADD://파일 보관하기
                    if (numberOfParams < 3)
                        return lnRecvMsg;
                    _res = ChatProtocolHelper.addSharedFile(strData[1], strData[2], _quickMode4MSGID, false);
                    _sfKey = numberOfParams > 3 ? strData[3] : null;
                    break;
                case ChatRequest.IMODE_SFILE_DELBYMGMT://파일 보관삭제(내파일 한개)
                    if (numberOfParams != 3)
                        return lnRecvMsg;
                    _res = ChatProtocolHelper.delSharedFile(strData[1], strData[2], _quickMode4MSGID, false);
                    break;
                case ChatRequest.IMODE_SFILE_DELNOEXISTS://파일 보관삭제(내파일 전부)
                    if (numberOfParams != 2)
                        return lnRecvMsg;
                    _res = ChatProtocolHelper.delSharedFile(null, strData[1], _quickMode4MSGID, false);
                    break;
                case ChatRequest.IMODE_SFILE_DELDOWNINFO:
                    if (numberOfParams != 2)
                        return lnRecvMsg;
                    _res = ChatProtocolHelper.delSharedFileInfo(strData[1], _quickMode4MSGID, false);
                    break;
                case ChatRequest.IMODE_SFILE_GETLISTNEW://파일 보관 목록
                    if (numberOfParams != 9)
                        return lnRecvMsg;
                    _res = ChatProtocolHelper.getSharedFListNew(strData[1], strData[2], strData[3], strData[4], strData[5], strData[6], strData[7], strData[8], _quickMode4MSGID, false);
                    break;
                case ChatRequest.IMODE_SFILE_GETLISTNEW4WIFISAMEAP://파일 보관 목록 WIFI 관련
                    if (numberOfParams != 8)
                        return lnRecvMsg;
                    _res = ChatProtocolHelper.getSharedFListNew4WIFI(strData[1], strData[2], strData[3], strData[4], strData[5], strData[6], strData[7], _quickMode4MSGID, false);
                    break;
                case ChatRequest.IMODE_SFILE_NEARSEARCH://주변 파일 리스팅
                    // Presence is registered before the count check, so it happens even when the
                    // request itself is not sent.
                    PresenceManager.getInstance(_context).registeMyPresenceInfo(false);
                    if (numberOfParams != 3)
                        return lnRecvMsg;
                    _res = ChatProtocolHelper.getNearFiles(strData[1], strData[2], _quickMode4MSGID, false);
                    break;
                case ChatRequest.IMODE_SFILE_GETLISTNEW4WIFIUSER: {
                    if (numberOfParams != 7)
                        return lnRecvMsg;
                    _res = ChatProtocolHelper.getSharedFListNew4WIFIUser(strData[1], strData[2], strData[3], strData[4], strData[5], strData[6], _quickMode4MSGID, false);
                }
                break;
                // strData[2] defaults to "-1" when absent.
                case ChatRequest.IMODE_SFILE_REQUEST: {
                    if (numberOfParams < 2)
                        return lnRecvMsg;
                    _res = ChatProtocolHelper.requestSharedFile(strData[1], (numberOfParams > 2 ? strData[2] : "-1"), _quickMode4MSGID, false);
                    // On success the listener is notified at once from the background thread, with
                    // output mode -1004 and no parameter map, before the normal response handling.
                    if (_res.isSuccess() == true && _listener != null) {
                        _listener.processResponse(AysncTaskerDef.CMDTYPE_CHAT, Integer.toString(_command), "-1004", null);
                    }
                }
                break;
                case ChatRequest.IMODE_SFILE_REQUEST_MULTI: {
                    if (numberOfParams != 2)
                        return lnRecvMsg;
                    _res = ChatProtocolHelper.requestSharedFiles(strData[1], _quickMode4MSGID, false);
                }
                break;
                // The deny, cancel, download-done and no-relate commands send a second argument
                // only when one was given, otherwise null.
                case ChatRequest.IMODE_SFILE_REQUEST_DENY: {
                    if (numberOfParams < 2)
                        return lnRecvMsg;
                    if (numberOfParams > 2) {
                        _res = ChatProtocolHelper.requestDenySharedFile(strData[1], strData[2], _quickMode4MSGID, false);
                    } else {
                        _res = ChatProtocolHelper.requestDenySharedFile(strData[1], null, _quickMode4MSGID, false);
                    }
                }
                break;
                case ChatRequest.IMODE_SFILE_REQUEST_ACCEPT: {
                    if (numberOfParams != 2)
                        return lnRecvMsg;
                    _res = ChatProtocolHelper.requestAcceptSharedFile(strData[1], _quickMode4MSGID, false);
                }
                break;

                case ChatRequest.IMODE_SFILE_REQUEST_CANCEL: {
                    if (numberOfParams < 2)
                        return lnRecvMsg;
                    if (numberOfParams > 2) {
                        _res = ChatProtocolHelper.requestCancelSharedFile(strData[1], strData[2], _quickMode4MSGID, false);
                    } else {
                        _res = ChatProtocolHelper.requestCancelSharedFile(strData[1], null, _quickMode4MSGID, false);
                    }
                }
                break;

                case ChatRequest.IMODE_SFILE_DOWNLOAND_DONE: {
                    if (numberOfParams > 2) {
                        _res = ChatProtocolHelper.setSFileDownloadDone(strData[1], strData[2], _quickMode4MSGID, false);
                    } else {
                        _res = ChatProtocolHelper.setSFileDownloadDone(strData[1], null, _quickMode4MSGID, false);
                    }
                }
                break;
                case ChatRequest.IMODE_SFILE_QUERY_LINKER://sfLinker대상유무 요청
                    _res = ChatProtocolHelper.querySFLinker(strData[1], _quickMode4MSGID, false);
                    break;

                case ChatRequest.IMODE_SFILE_NO_RELATE_USER:
                    if (numberOfParams > 2) {
                        _res = ChatProtocolHelper.setNoRelateUser(strData[1], strData[2], _quickMode4MSGID, false);
                    } else {
                        _res = ChatProtocolHelper.setNoRelateUser(strData[1], null, _quickMode4MSGID, false);
                    }
                    break;
                case ChatRequest.IMODE_SFILE_RELAYREGISTER:
                    _res = ChatProtocolHelper.registerRelay(strData[1], _quickMode4MSGID, false);
                    break;
                default:
                    break;
            }
        }
        // Any non-null response counts as server contact: the logout flag is set, read IDs are
        // committed on success, and each parameter map is processed; the loop body runs once
        // because chres is cleared.
        ChatResponse chres = _res;
        do {
            if (chres != null) {
                NMConfiguration.getInstance(NeMoimActivity.getContext()).setPunchLogoutOK();
                if (chres.isSuccess() == true && readIds != null && readIds.length() > 0)
                    ChatDataManager.getInstance(_context).commitReadMsgIds(readIds);
                if (chres.getSizeOfParams() > 0)
                    processResponse(chres);
                chres = null;
            }
        }
        while (chres != null);
        // Marked done before returning so canWork lets a new worker start even before
        // onPostExecute runs.
        _bOKDone = true;
        lnRecvMsg = 1;
        // The final progress value 0 is ignored by onProgressUpdate, which only acts on values
        // above 0.
        publishProgress(0);
        return lnRecvMsg;
    }

    /**
     * Offers each parameter map of the response to the listener first; maps it accepts are
     * skipped, the rest go to ChatDataManager, and returned room IDs needing attention are queued
     * in updateRoom.
     */
    private void processResponse(ChatResponse response) {
        int szMsg = response.getSizeOfParams();
        ChatDataManager moimMgr = ChatDataManager.getInstance(_context);
        for (int i = 0; i < szMsg; i++) {
            Map pMap = response.getParamMap(i);
            String outputMode = (String) pMap.get(ChatResponse.KEY_OUTPUTMODE);
            // Output mode 4 maps get the client message ID so the data manager can match the
            // server reply to the locally shown message; mode 101 maps get the shared-file key.
            if (outputMode.equals("4") && _sendMsgID != null)
                pMap.put("__CLIENT_MSGID__", _sendMsgID);
            else if (outputMode.equals("101") && _sfKey != null)
                pMap.put("__sfKEY__", _sfKey);
            if (_listener != null && _listener.processResponse(AysncTaskerDef.CMDTYPE_CHAT, Integer.toString(_command), outputMode, pMap) == true) {
                continue;
            }
            // A positive return value is the local ID of a room that was affected by this map.
            long lnRoomID = moimMgr.parseResponse(Integer.toString(_command), outputMode, pMap, _roomInfo, _sendMsgID);
            if (lnRoomID > 0) {
                // A room is queued when there is no current room, the current room is inactive, or
                // the ID differs; e.g. with active room 5, a result of 5 is skipped and 8 is
                // queued.
                boolean bOK = _roomInfo == null;
                if (_roomInfo != null && (_roomInfo.bIsActive == false || _roomInfo.getID() != lnRoomID))
                    bOK = true;
                if (bOK == true)
                    updateRoom.add(lnRoomID);
            }
        }
    }

    /**
     * Runs on the UI thread; only attachment uploads with an adapter update anything, using the
     * bar keyed by the client message ID.
     */
    @Override
    protected void onProgressUpdate(Integer... progress) {
        int pr = 0;
        if (_command == ChatRequest.IMODE_CHAT_SENDFILE && _adapter != null) {
            pr = progress[0];
            ProgressBar pbar = _adapter.getAttachFilePbar(ToolTip.getLongValue(_sendMsgID));
            if (pr > 0 && pbar != null) {
                pbar.setProgress(pr);
                pbar.invalidate();
            }
        }
    }


    /**
     * Runs on the UI thread after the background work: closes the dialog, reports to the listener,
     * notifies rooms, refreshes badges, settles the stored job, and may queue another receive job.
     */
    @Override
    protected void onPostExecute(Long result) {
        _bOKDone = true;
        if (_progressDlg != null) {
            try {
                _progressDlg.dismiss();
                _progressDlg = null;
            } catch (Exception x) {
            }
        }

        // Without a stored user key, everything after the dialog is skipped, including clearing
        // the static instance.
        if (NMConfiguration.getInstance(NeMoimActivity.getContext()).getUOPK() < 0) {
            super.onPostExecute(result);
            return;
        }
        // The listener hears about the response only when one exists; the call shape depends on
        // whether a room is set, the command is -1, or the command is above 100, and other
        // commands send no summary call.
        if (_listener != null) {
            if (_res != null) {
                if (_roomInfo != null) {
                    if (_sfKey != null)
                        _listener.updateUI(AysncTaskerDef.CMDTYPE_CHAT, Integer.toString(_command), _res.getResCode(), _res.getResMsg(), Long.toString(_roomInfo.getID()), _sendMsgID, _sfKey);
                    else
                        _listener.updateUI(AysncTaskerDef.CMDTYPE_CHAT, Integer.toString(_command), _res.getResCode(), _res.getResMsg(), Long.toString(_roomInfo.getID()), _sendMsgID);
                } else if (_command == -1) {
                    _listener.updateUI(AysncTaskerDef.CMDTYPE_CHAT, Integer.toString(_command), _res.getResCode(), _res.getResMsg(), _startChatRoomNum);
                } else if (_command > 100) {
                    if (_sfKey != null)
                        _listener.updateUI(AysncTaskerDef.CMDTYPE_CHAT, Integer.toString(_command), _res.getResCode(), _res.getResMsg(), _res.getExistNP(), _sfKey);
                    else
                        _listener.updateUI(AysncTaskerDef.CMDTYPE_CHAT, Integer.toString(_command), _res.getResCode(), _res.getResMsg(), _res.getExistNP());
                }

                // 리스너가 처리한 방은 알림 대상에서 제외
                for (int i = 0; i < updateRoom.size(); i++) {
                    // Each queued room is offered to the listener; a true result means it handled
                    // the room, so it is removed and the index is stepped back so the next room is
                    // not skipped.
                    if (_listener.updateUI(AysncTaskerDef.CMDTYPE_CHAT, Integer.toString(_command), _res.getResCode(), _res.getResMsg(), Long.toString(updateRoom.get(i)), _sendMsgID)) {
                        updateRoom.remove(i);
                        i--;
                    }
                }
            }
        }
        // Whatever is left in updateRoom is what gets notified below.
        if (updateRoom.size() > 0)
            _bUpdateInfo = true;
        long lnRoomID = 0;
        boolean bFirst = true;
        // Only rooms whose notification setting is 1 are shown; bFirst is true for the first shown
        // notification only, e.g. with rooms 8 and 9 both set, 8 gets true and 9 false.
        for (int i = 0; i < updateRoom.size(); i++) {
            lnRoomID = updateRoom.get(i);
            int notiset = ChatDataManager.getInstance(_context).getRoomInfoNotiset(lnRoomID);
            if (notiset == 1) {
                ChatRoomInfo roomInfo = ChatDataManager.getInstance(_context).getRoomInfo(lnRoomID, false);
                if (roomInfo.isSecure == 1)
                    ChatTools.showNotify(_context, lnRoomID, ChatDataManager.getInstance(_context).getLastMessage(lnRoomID, true, true), bFirst);
                else
                    ChatTools.showNotify(_context, lnRoomID, ChatDataManager.getInstance(_context).getLastMessage(lnRoomID, true, true), bFirst);
                bFirst = false;
            }
        }
        // The activity refreshes its own badges when it exists; otherwise the launcher badge count
        // is updated directly.
        if (NeMoimActivity.getInstance() != null)
            NeMoimActivity.getInstance().updateBadgeInfo(3);
        else
            AndroidTools.badgeCountUpdate(_context);
        NMConfiguration.getInstance(_context).saveCHSEQ();//채팅정보 저장
        // Only clears the static slot if no newer worker replaced it.
        if (_instance == this)
            _instance = null;
        // Result code "0" marks the stored job done; any other code stores it as failed with the
        // server's code and message.
        if (_jobID > 0 && _res != null) {
            if (_res.getResCode().equals("0"))
                MoimDBAdapter.getInstance(_context).setDoneJob(_jobID);
            else
                MoimDBAdapter.getInstance(_context).setFailJob(_jobID, _res.getResCode(), _res.getResMsg());
        }

        // When the response's ESU value is 1, the service binder is asked to run the P2P login
        // broadcast command with the response's HPL1 value.
        if (_res != null && _res.getESU() == 1 && MoimService.getInstance() != null)
            MoimService.getInstance()._ncbinder.handleCommand(_context.getString(R.string.BCMSG_P2PLOGIN), "3", String.valueOf(_res.getHPL1()));
        // If the data manager reports that messages must be fetched again, a receive request is
        // serialized and stored as a new job instead of being sent from here.
        if (ChatDataManager.getInstance(_context).isRequeryJobNeeded(true)) {
            ChatRequest req = ChatProtocolHelper.getRequest(ChatRequest.IMODE_CHAT_RECVMSG, false);
            String jobData = req.toParamString();

            MoimDBAdapter.getInstance(_context).addJob(ChatRequest.IMODE_CHAT_RECVMSG, 0, 4, jobData);
        }


        super.onPostExecute(result);
    }

    /**
     * Mirrors the cleanup of onPostExecute without reporting anything: marks the worker done,
     * closes the dialog and releases the static slot if it still holds this worker.
     */
    @Override
    protected void onCancelled() {
        _bOKDone = true;
        if (_progressDlg != null) {
            try {
                _progressDlg.cancel();
                _progressDlg = null;
            } catch (Exception x) {
            }
        }
        if (_instance == this)
            _instance = null;
        super.onCancelled();
    }
}

package com.melrenia.nearbig.board;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.SurfaceTexture;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;
import android.view.TextureView;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.Toast;
import com.melrenia.app.controls.QuickSearchTextView;
import com.melrenia.nearbig.EzFragment;
import com.melrenia.nearbig.R;
import com.melrenia.nearbig.conf.NMConfiguration;
import com.melrenia.nearbig.data.BoardItem;
import com.melrenia.nearbig.data.MoimInfo;
import com.melrenia.nearbig.data.MoimSecKeysItem;
import com.melrenia.nearbig.glide.BIAttachFileFetcher;
import com.melrenia.nearbig.listener.AsyncTaskerUIListener;
import com.melrenia.nearbig.listener.CustmDialogListener;
import com.melrenia.nearbig.listener.FileDownloadRequestListener;
import com.melrenia.nearbig.listener.RefreshUIListener;
import com.melrenia.nearbig.manager.BoardDataManager;
import com.melrenia.nearbig.moim.MoimTools;
import com.melrenia.nearbig.worker.DoBoardNetWorker;
import com.melrenia.util.AESCryptS;
import com.melrenia.util.AndroidTools;
import com.melrenia.util.ByteUtils;
import com.melrenia.util.NetUtils;
import com.melrenia.util.ToolTip;
import javax.crypto.Cipher;

public class BoardListViewLmFragment extends EzFragment implements AsyncTaskerUIListener, RefreshUIListener, View.OnClickListener, CustmDialogListener,
        AbsListView.OnScrollListener, FileDownloadRequestListener {

    private BoardDataManager manager;

    private MoimInfo _moimInfo = null;
    private long _ownerUopk = 0;
    private String _ownerName;

    private BoardItem _parentBoardItem = null;
    private BoardItem _selBoardItem = null;

    private Activity activityPopup_ = null;

    private QuickSearchTextView _replyEditText = null;

    private TextureView.SurfaceTextureListener _surfaceTextureListener = new TextureView.SurfaceTextureListener() {
        public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
            Log.d("!!!!", "onSurfaceTextureAvailable!!!");
        }

        public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
        }

        public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
            return true;
        }

        public void onSurfaceTextureUpdated(SurfaceTexture surface) {
        }
    };

    private final View.OnClickListener replyClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {

            if (_execMode == 68)
                return;

            if (_execMode == 69) {
                //공감리스트 모드이면 의견 모드로 변한다.
                changeReplySymPathyMode(68, true);
                return;
            }


            _selBoardItem = (BoardItem)view.getTag();

            manager.setSeletedItem(_selBoardItem);

            if (_selBoardItem.repCnt == 0) {

                Intent it = new Intent(activityPopup_, BoardWriteActivity.class);
                it.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                it.putExtra("_execMode", 85);
                it.putExtra("moimInfo", _moimInfo);
                it.putExtra("ownerUopk", _ownerUopk);
                it.putExtra("ownerName", _ownerName);
                it.putExtra("boardItem", _selBoardItem);
                startActivityForResult(it, 1020);
            } else {
                Intent it = new Intent(activityPopup_, BoardListViewLmActivity.class);
                it.addFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                it.putExtra("_execMode", 68);
                it.putExtra("moimInfo", _moimInfo);
                it.putExtra("ownerUopk", _ownerUopk);
                it.putExtra("ownerName", _ownerName);
                it.putExtra("boardItem", _selBoardItem);
                startActivityForResult(it, 1160);
            }
        }
    };

    private final View.OnClickListener sympathyClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {

            if (_execMode == 69)
                return;

            if (_execMode == 68) {
                //의견 리스트 모드이면 공감 모드로 변한다.
                changeReplySymPathyMode(69, true);
                return;
            }

            _selBoardItem = (BoardItem)view.getTag();

            manager.setSeletedItem(_selBoardItem);

            NMConfiguration conf = NMConfiguration.getInstance(activityPopup_);
            long m_UOPK = conf.getUOPK();

            if (_selBoardItem.ownerUopk != m_UOPK && _selBoardItem.symCnt == 0) {
                DoBoardNetWorker myDo = new DoBoardNetWorker(activityPopup_, BoardListViewLmFragment.this, true, -1L);
                myDo.execute(Integer.toString(171), Long
                        .toString(_selBoardItem.bno));
            } else {
                Intent it = new Intent(activityPopup_, BoardListViewLmActivity.class);
                it.addFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                it.putExtra("_execMode", 69);
                it.putExtra("moimInfo", _moimInfo);
                it.putExtra("ownerUopk", _ownerUopk);
                it.putExtra("ownerName", _ownerName);
                it.putExtra("boardItem", _selBoardItem);
                startActivityForResult(it, 1170);
            }
        }
    };

    private final View.OnClickListener _shareClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            _selBoardItem = (BoardItem)view.getTag();

            if ("Y".equals(_selBoardItem.isSecret) && _selBoardItem.encoded == 1) {
                AndroidTools.showCustomDialog(activityPopup_, 9001, getString(R.string.msg_requesting_secretkey));
                return;
            }

            String keypath = "";

            try {
                AESCryptS aesCrypt = new AESCryptS("PLACEHOLDER_KEY1");
                aesCrypt.init("AES/ECB/PKCS5Padding", Cipher.ENCRYPT_MODE);
                keypath = aesCrypt.encodeString(String.valueOf(_selBoardItem.bno));
            } catch (Exception e) {
                e.printStackTrace();
            }

            setUserRequestAction();

            Intent it = new Intent(activityPopup_, SnsPostActivity.class);
            String board_msg = getString(R.string.lb_common_share_post);
            String[] board_imgInfo = null;

            // 원글 게시물이 text 게시물이면 원글 게시물의 내용를 전달한다.
            if (_selBoardItem.contents != null && _selBoardItem.contents.length() > 0 ) {
                if (_selBoardItem.bType == 0)
                    board_msg += "\n[" + ToolTip.cut1(_selBoardItem.contents, 100, true) + "]";
            }

            board_msg = BoardTools.makeInviteMessage(activityPopup_, _selBoardItem.bno);

            if (!"Y".equals(_selBoardItem.isSecret)) {
                if (_selBoardItem.biAttachFiles != null) {
                    for (int i = 0; i < _selBoardItem.biAttachFiles.length; i++) {
                        //오직 이미지 파일만 올려준다.
                        if (_selBoardItem.biAttachFiles[i].fileType == 1) {
                            try {
                                BIAttachFileFetcher fileFetcher = new BIAttachFileFetcher(activityPopup_, _selBoardItem.biAttachFiles[i], true, _selBoardItem.targetMoimID);
                                String imgPath = fileFetcher.getId();
                                Bitmap bitmapThumb = BitmapFactory.decodeFile(imgPath);

                                if (bitmapThumb.getWidth() > 0 && bitmapThumb.getHeight() > 0) {
                                    // 해당 파일 FILEID를 암호화 처리 해서 BIT4SNS의 I 값으로 넘겨 줌.
                                    keypath = "0000000000" + _selBoardItem.biAttachFiles[i].fileId;

                                    // 암호화 키 생성.
                                    AESCryptS aesCrypt = new AESCryptS("PLACEHOLDER_KEY2");

                                    aesCrypt.init("AES/ECB/PKCS5Padding", Cipher.ENCRYPT_MODE);
                                    String encodeFileSeq = aesCrypt.encodeString(keypath);

                                    final String BIT4SNS_URL = "http://app.example/moim_admin/BIT4SNS";

                                    keypath = BIT4SNS_URL + "?I=" + encodeFileSeq;

                                    board_imgInfo = new String[] { keypath, String.valueOf(bitmapThumb.getWidth()), String.valueOf(bitmapThumb.getHeight()) };

                                    it.putExtra("_board_imgInfo", board_imgInfo);

                                    break;
                                }
                            } catch (Exception e) {
                            }

                        }
                    }
                }
            }

            it.putExtra("_board_itemno", _selBoardItem.bno);
            it.putExtra("_board_msg", board_msg);
            it.putExtra("_postAfterClose", true);

            startActivity(it);
        }

    };

    View.OnClickListener _btnlistener4ReplySympathy = new View.OnClickListener() {
        public void onClick(View v) {

            if (_parentBoardItem == null)
                return;

            if (!NetUtils.isNetworkAvailable(activityPopup_)) {
                Toast.makeText(activityPopup_, getString(R.string.msg_checknetwork), Toast.LENGTH_SHORT).show();
                return;
            }

            DoBoardNetWorker myDo;

            if (v.getId() == R.id.ctbar_btnright) {

                if (_execMode == 68)
                    return;

                if (_parentBoardItem.ownerUopk != NMConfiguration.getInstance(activityPopup_).getUOPK()) {

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {

                        if (_parentBoardItem.isSymed == 0) {

                            myDo = new DoBoardNetWorker(activityPopup_, BoardListViewLmFragment.this, true, -1L);
                            myDo.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, Integer.toString(171), Long.toString(_parentBoardItem.bno));
                        } else {
                            myDo = new DoBoardNetWorker(activityPopup_, BoardListViewLmFragment.this, true, -1L);
                            myDo.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, Integer.toString(177), Long.toString(_parentBoardItem.bno));
                        }

                    } else {
                        if (_parentBoardItem.isSymed == 0) {

                            myDo = new DoBoardNetWorker(activityPopup_, BoardListViewLmFragment.this, true, -1L);
                            myDo.execute(Integer.toString(171), Long.toString(_parentBoardItem.bno));
                        } else {
                            myDo = new DoBoardNetWorker(activityPopup_, BoardListViewLmFragment.this, true, -1L);
                            myDo.execute(Integer.toString(177), Long.toString(_parentBoardItem.bno));
                        }

                    }
                }

            } else if (v.getId() == R.id.btnPlus) {
                Intent it = new Intent(activityPopup_, BoardWriteActivity.class);
                it.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                it.putExtra("_execMode", 85);
                it.putExtra("moimInfo", _moimInfo);
                it.putExtra("ownerUopk", _ownerUopk);
                it.putExtra("ownerName", _ownerName);
                it.putExtra("boardItem", _parentBoardItem);
                startActivityForResult(it, 1020);

            } else if (v.getId() == R.id.btnSave) {
                long targetMoimID = BoardTools.getTargetMoimID4TargetPks(activityPopup_, _parentBoardItem.targetPks);
                String tempIsSecret = "N";
                MoimSecKeysItem moimSecretKeysItem = null;

                if (targetMoimID > 0 && MoimTools.isSecertMoim(activityPopup_, targetMoimID)){

                    moimSecretKeysItem = MoimTools.getLastMoimSecretKeysItem(activityPopup_, targetMoimID);

                    if (moimSecretKeysItem == null || moimSecretKeysItem.getSecretKey() == null || moimSecretKeysItem.getSecretKey().length <= 1) {
                        ShowMessage(getString(R.string.msg_error_notexist_secretkey_save));
                        return;
                    }

                    tempIsSecret = "Y";
                }

                InputMethodManager imm = (InputMethodManager)activityPopup_.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(_replyEditText.getWindowToken(), 0);

                String memo = _replyEditText.getText().toString();

                _replyEditText.setText("");

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    //글작성 백그라운드 모드로 돌린다.
                    myDo = new DoBoardNetWorker(activityPopup_, BoardListViewLmFragment.this, true, -1L);
                    myDo.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR
                            , Integer.toString(211)
                            , String.valueOf(_parentBoardItem.getRealBNO())
                            , memo
                            , ""
                            , "0"
                            , ""
                            , ""
                            , ""
                            , ""
                            , ""
                            , "0"
                            , null
                            , tempIsSecret
                            , moimSecretKeysItem != null ? String.valueOf(moimSecretKeysItem.getSecretKeyVer()) : "0"
                            , ByteUtils.toHexString(moimSecretKeysItem != null ? moimSecretKeysItem.getSecretKey() : null)
                    );
                } else {
                    //글작성 백그라운드 모드로 돌린다.
                    myDo = new DoBoardNetWorker(activityPopup_, BoardListViewLmFragment.this, true, -1L);
                    myDo.execute(Integer.toString(211)
                            , String.valueOf(_parentBoardItem.getRealBNO())
                            , memo
                            , ""
                            , "0"
                            , ""
                            , ""
                            , ""
                            , ""
                            , ""
                            , "0"
                            , null
                            , tempIsSecret
                            , moimSecretKeysItem != null ? String.valueOf(moimSecretKeysItem.getSecretKeyVer()) : "0"
                            , ByteUtils.toHexString(moimSecretKeysItem != null ? moimSecretKeysItem.getSecretKey() : null)
                    );
                }
            }
        }
    };

}

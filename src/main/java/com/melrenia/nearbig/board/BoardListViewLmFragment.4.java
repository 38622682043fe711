package com.melrenia.nearbig.board;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.LinearLayout;
import com.melrenia.app.CustomDialog;
import com.melrenia.app.controls.QuickSearchTextView;
import com.melrenia.nearbig.AddrbookSelectActivity;
import com.melrenia.nearbig.EzFragment;
import com.melrenia.nearbig.R;
import com.melrenia.nearbig.conf.NMConfiguration;
import com.melrenia.nearbig.data.BoardItem;
import com.melrenia.nearbig.data.MoimInfo;
import com.melrenia.nearbig.listener.AsyncTaskerUIListener;
import com.melrenia.nearbig.listener.CustmDialogListener;
import com.melrenia.nearbig.listener.FileDownloadRequestListener;
import com.melrenia.nearbig.listener.RefreshUIListener;
import com.melrenia.nearbig.manager.BoardDataManager;
import com.melrenia.nearbig.worker.DoBoardNetWorker;
import com.melrenia.util.AndroidTools;
import com.melrenia.util.StringUtil;
import com.melrenia.util.ToolTip;
import java.util.HashMap;
import net.londatiga.android.ActionItem;
import net.londatiga.android.QuickAction;

public class BoardListViewLmFragment extends EzFragment implements AsyncTaskerUIListener, RefreshUIListener, View.OnClickListener, CustmDialogListener, AbsListView.OnScrollListener, FileDownloadRequestListener {

    /**
     * The ids tell the custom dialog prompts apart when their results come back to this listener.
     */
    private static int DLGID_REQ_GROUP_INVITE = 30;
    private static int DLGID_REQ_GROUP_ACCEPT = 31;
    private static int DLGID_REQ_GROUP_INVITE_RE = 32;


    private BoardDataManager manager;
    private MoimInfo _moimInfo = null;
    private BoardItem _parentBoardItem = null;
    private BoardItem _selBoardItem = null;

    /**
     * Used as the context for configuration lookups, dialogs and network workers.
     */
    private Activity activityPopup_ = null;

    private QuickSearchTextView _replyEditText = null;


    /*************************************************************************************************************
     * 게시글 수정/삭제/공개설정 QuickMenu
     */
    private final View.OnClickListener quickMenuListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // The clicked view's tag must hold the BoardItem it stands for.
            final BoardItem item = (BoardItem) v.getTag();

            // This branch handles a reply (parentbno > 0) written by the current user. Every other
            // item falls through to the owner or group-owner menu below.
            if (item.parentbno > 0 && NMConfiguration.getInstance(activityPopup_).getUOPK() == item.ownerUopk) {
                _selBoardItem = item;

                final View.OnClickListener replyL = new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // Each menu row carries its dialog as a tag (set below), so the dialog is
                        // closed before the chosen action starts.
                        Dialog dlg = (Dialog) v.getTag();
                        dlg.dismiss();

                        if (v.getId() == R.id.tvModify) {
                            Intent ib = new Intent(activityPopup_, BoardWriteActivity.class);
                            ib.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

                            // Mode 86 edits a reply, so both the parent and the reply are passed.
                            // Mode 81 below passes only the post.
                            ib.putExtra("_execMode", 86);
                            ib.putExtra("boardItem", _parentBoardItem);
                            ib.putExtra("boardItemReply", _selBoardItem);
                            ib.putExtra("ownerUopk", NMConfiguration.getInstance(activityPopup_).getUOPK());
                            ib.putExtra("ownerName", NMConfiguration.getInstance(activityPopup_).getUserName());

                            ib.putExtra("quickMode", true);

                            startActivityForResult(ib, 1021);

                        } else if (v.getId() == R.id.tvDelete) {

                            // From API 11, executeOnExecutor with THREAD_POOL_EXECUTOR lets the
                            // task run alongside others. Older platforms only have execute().
                            if (Build.VERSION.SDK_INT >= 11) {
                                new DoBoardNetWorker(activityPopup_, BoardListViewLmFragment.this, true, -1L).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, Integer.toString(217), Long.toString(_selBoardItem.parentbno), Long.toString(_selBoardItem.bno));
                            } else {
                                new DoBoardNetWorker(activityPopup_, BoardListViewLmFragment.this, true, -1L).execute(Integer.toString(217), Long.toString(_selBoardItem.parentbno), Long.toString(_selBoardItem.bno));
                            }

                        } else if (v.getId() == R.id.ll_allshre) {

                            // "0" matches the all-share row, whose check shows when isShare is 0.
                            String newIsShare = "0";

                            if (Build.VERSION.SDK_INT >= 11) {
                                new DoBoardNetWorker(activityPopup_, BoardListViewLmFragment.this, true, -1L).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, Integer.toString(216), Long.toString(_selBoardItem.parentbno), Long.toString(_selBoardItem.bno), newIsShare, null);
                            } else {
                                new DoBoardNetWorker(activityPopup_, BoardListViewLmFragment.this, true, -1L).execute(Integer.toString(216), Long.toString(_selBoardItem.parentbno), Long.toString(_selBoardItem.bno), newIsShare, null);
                            }

                        } else if (v.getId() == R.id.ll_owner) {

                            // "1" matches the owner row, whose check shows when isShare is not 0.
                            String newIsShare = "1";

                            if (Build.VERSION.SDK_INT >= 11) {
                                new DoBoardNetWorker(activityPopup_, BoardListViewLmFragment.this, true, -1L).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, Integer.toString(216), Long.toString(_selBoardItem.parentbno), Long.toString(_selBoardItem.bno), newIsShare, null);
                            } else {
                                new DoBoardNetWorker(activityPopup_, BoardListViewLmFragment.this, true, -1L).execute(Integer.toString(216), Long.toString(_selBoardItem.parentbno), Long.toString(_selBoardItem.bno), newIsShare, null);
                            }

                        } else if (v.getId() == R.id.ll_settarget) {

                            Intent it = new Intent(activityPopup_, AddrbookSelectActivity.class);
                            it.putExtra("_execMode", 51);

                            // TPP_0 picks the target menu type. Type 2 passes the group key from
                            // TPP_1. Any other type passes TPP_2 and TPP_3, each only when
                            // present.
                            HashMap<String, String> parentTargetParms = BoardTools.parseTargetPks(_parentBoardItem.targetPks);
                            int parentTargetMenu = ToolTip.getIntValue(parentTargetParms.get("TPP_0"));

                            it.putExtra("targetMenuType", parentTargetMenu);
                            if (parentTargetParms != null) {
                                if (parentTargetMenu == 2) {
                                    String value = parentTargetParms.get("TPP_1");
                                    it.putExtra("gpk", value);
                                } else {
                                    String value = parentTargetParms.get("TPP_2");
                                    if (value != null) {
                                        it.putExtra("targetPks", value);
                                    }
                                    value = parentTargetParms.get("TPP_3");
                                    if (value != null) {
                                        it.putExtra("targetPhones", value);
                                    }
                                }
                            }

                            startActivityForResult(it, 1055);
                        }
                    }
                };

                LayoutInflater layoutInflater = LayoutInflater.from(activityPopup_);
                View replysetMenuView = layoutInflater.inflate(R.layout.popupmenu_replysetting, null);

                // Two thirds of the screen width. For example, 1080 px gives 720 px.
                int width = ((int) getResources().getDisplayMetrics().widthPixels) * 2 / 3;
                LinearLayout.LayoutParams svFP = new LinearLayout.LayoutParams(width, LinearLayout.LayoutParams.WRAP_CONTENT);
                replysetMenuView.setLayoutParams(svFP);

                CustomDialog.Builder ab = new CustomDialog.Builder(activityPopup_);
                ab.setMessageVisibility(View.GONE).setContentView(replysetMenuView);

                // The dialog is built before the rows are wired because each row stores it as its
                // tag.
                Dialog dlg = ab.create();

                View cv = replysetMenuView.findViewById(R.id.tvModify);
                cv.setOnClickListener(replyL);
                cv.setTag(dlg);
                // An encoded secret reply can only be deleted, so the modify row and its divider
                // are both hidden.
                if ("Y".equals(_selBoardItem.isSecret) && _selBoardItem.encoded == 1) { // 암호화된 비밀글은 수정 없이 삭제만...
                    cv.setVisibility(View.GONE);
                    replysetMenuView.findViewById(R.id.tvModify_down).setVisibility(View.GONE);
                }
                cv = replysetMenuView.findViewById(R.id.tvDelete);
                cv.setOnClickListener(replyL);
                cv.setTag(dlg);

                cv = replysetMenuView.findViewById(R.id.ll_allshre);
                cv.setOnClickListener(replyL);
                cv.setTag(dlg);
                // The all-share row is checked when isShare is 0, and the row chosen below is
                // checked otherwise, so exactly one of the two shows a check.
                if (_selBoardItem.isShare == 0) {
                    cv.findViewById(R.id.ivChecked).setVisibility(View.VISIBLE);
                } else {
                    cv.findViewById(R.id.ivChecked).setVisibility(View.INVISIBLE);
                }

                // If the reply's author also wrote the parent, the target-setting row is offered.
                // Otherwise the owner row is offered. The other one is hidden and cv now points at
                // the one that stays.
                if (_selBoardItem.ownerUopk == _parentBoardItem.ownerUopk) {
                    cv = replysetMenuView.findViewById(R.id.ll_settarget);
                    replysetMenuView.findViewById(R.id.ll_owner).setVisibility(View.GONE);
                } else {
                    cv = replysetMenuView.findViewById(R.id.ll_owner);
                    replysetMenuView.findViewById(R.id.ll_settarget).setVisibility(View.GONE);
                }

                cv.setOnClickListener(replyL);
                cv.setTag(dlg);
                if (_selBoardItem.isShare != 0) {
                    cv.findViewById(R.id.ivChecked).setVisibility(View.VISIBLE);
                } else {
                    cv.findViewById(R.id.ivChecked).setVisibility(View.INVISIBLE);
                }

                dlg.show();

            } else {
                // groupOwner is only set when the user does not own the item but owns the moim.
                boolean itemOwner = NMConfiguration.getInstance(activityPopup_).getUOPK() == item.ownerUopk ? true : false;
                boolean groupOwner = false;

                if (itemOwner == false && _moimInfo != null && NMConfiguration.getInstance(activityPopup_).getUOPK() == _moimInfo.getOwnerUOPK()) {
                    groupOwner = true;
                }

                if (itemOwner || groupOwner) {
                    // 게시글 수정/삭제 권한임...
                    // _selBoardItem 셋팅하고
                    // 게시글수정/삭제 팝업 실행...

                    if (_parentBoardItem != null) {
                        // While a parent post is shown, edit and delete act on that parent rather
                        // than on the tapped item.
                        _selBoardItem = _parentBoardItem;
                    } else {
                        _selBoardItem = item;
                    }


                    // bType 2 through 7, or any post the group owner did not write, offer delete
                    // only.
                    if ((_selBoardItem.bType >= 2 && _selBoardItem.bType <= 7) || groupOwner) {
                        String[] items = {getString(R.string.lb_common_delete)};
                        AlertDialog.Builder ab = new AlertDialog.Builder(activityPopup_);
                        ab.setItems(items, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {

                                dialog.dismiss();

                                if (whichButton == 0) {
                                    checkDelete();
                                }
                            }
                        });
                        Dialog dlg = ab.create();
                        dlg.show();
                    } else {
                        String[] items = {getString(R.string.lb_common_modify), getString(R.string.lb_common_delete), getString(R.string.lb_common_shared_set)};

                        // A secret post drops the share option. An encoded secret post also drops
                        // modify.
                        if ("Y".equals(_selBoardItem.isSecret)) {
                            if (_selBoardItem.encoded != 1) {
                                items = new String[]{getString(R.string.lb_common_modify), getString(R.string.lb_common_delete)};
                            } else {
                                items = new String[]{getString(R.string.lb_common_delete)};
                            }
                        }
                        AlertDialog.Builder ab = new AlertDialog.Builder(activityPopup_);
                        ab.setItems(items, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                dialog.dismiss();

                                // Delete sits at index 1 in the three- and two-item menus but at
                                // index 0 in the delete-only menu for an encoded secret post. This
                                // test must come before the whichButton == 0 branch, or that
                                // delete tap would open the editor instead.
                                if (whichButton == 1 || ("Y".equals(_selBoardItem.isSecret) && _selBoardItem.encoded == 1 && whichButton == 0)) {
                                    checkDelete();
                                } else if (whichButton == 2) { // share set
                                    Intent it = new Intent(activityPopup_, SharedDirectPopup.class);
                                    it.putExtra("viewType", 1); // share set mode
                                    it.putExtra("bno", _selBoardItem.bno);
                                    it.putExtra("targetPks", _selBoardItem.targetPks);
                                    it.putExtra("wifiTags", _selBoardItem.wifiTags);
                                    it.putExtra("expectSecretMoim", true);
                                    startActivityForResult(it, 1051);
                                } else if (whichButton == 0) {
                                    Intent ib = new Intent(activityPopup_, BoardWriteActivity.class);
                                    ib.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

                                    ib.putExtra("_execMode", 81);
                                    ib.putExtra("boardItem", _selBoardItem);
                                    ib.putExtra("ownerUopk", NMConfiguration.getInstance(activityPopup_).getUOPK());
                                    ib.putExtra("ownerName", NMConfiguration.getInstance(activityPopup_).getUserName());

                                    ib.putExtra("quickMode", true);

                                    startActivityForResult(ib, 1005);
                                }
                            }
                        });
                        Dialog dlg = ab.create();
                        dlg.show();
                    }
                }
            }
        }
    };

    private String[] _groupReqTokens = null;

    /**
     * 즐겨찾기 등록/해제 및 그룹 요청 확인....
     */
    private final View.OnClickListener bookmarkListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            // The selected item is replaced on every click, so later handlers see the last tapped
            // item.
            _selBoardItem = (BoardItem) v.getTag();

            // Only the btnHF button starts a group request prompt. Any other view toggles the
            // bookmark.
            if (v instanceof Button && v.getId() == R.id.btnHF) {

                if (_selBoardItem.bType == 4) {

                    // Index 1 is shown in the prompt, so contents must split into at least two
                    // tokens. The tokens are kept in a field so they outlive this click.
                    _groupReqTokens = StringUtil.split7(_selBoardItem.contents, ";");
                    AndroidTools.showCustomDialog(activityPopup_, 9002, DLGID_REQ_GROUP_ACCEPT, getString(R.string.msg_board_group_askaccept, _groupReqTokens[1]), BoardListViewLmFragment.this);

                } else if (_selBoardItem.bType == 6) {

                    _groupReqTokens = StringUtil.split7(_selBoardItem.contents, ";");
                    AndroidTools.showCustomDialog(activityPopup_, 9002, DLGID_REQ_GROUP_INVITE_RE, getString(R.string.msg_board_group_askinvite, _groupReqTokens[1]), BoardListViewLmFragment.this);

                } else if (_selBoardItem.bType == 8) {

                    _groupReqTokens = StringUtil.split7(_selBoardItem.contents, ";");
                    AndroidTools.showCustomDialog(activityPopup_, 9002, DLGID_REQ_GROUP_INVITE, getString(R.string.msg_board_group_askinvite, _groupReqTokens[1]), BoardListViewLmFragment.this);
                }


            } else {  // 즐겨찾기 등록/해제
                // A bookmarked item sends command 417, otherwise 411. Both send only the bno.
                if (manager.isBookmark(_selBoardItem.bno) == true) {
                    if (Build.VERSION.SDK_INT >= 11) {
                        new DoBoardNetWorker(activityPopup_, BoardListViewLmFragment.this, true, -1L).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, Integer.toString(417), Long.toString(_selBoardItem.bno));
                    } else {
                        new DoBoardNetWorker(activityPopup_, BoardListViewLmFragment.this, true, -1L).execute(Integer.toString(417), Long.toString(_selBoardItem.bno));
                    }
                } else {
                    if (Build.VERSION.SDK_INT >= 11) {
                        new DoBoardNetWorker(activityPopup_, BoardListViewLmFragment.this, true, -1L).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, Integer.toString(411), Long.toString(_selBoardItem.bno));
                    } else {
                        new DoBoardNetWorker(activityPopup_, BoardListViewLmFragment.this, true, -1L).execute(Integer.toString(411), Long.toString(_selBoardItem.bno));
                    }
                }
            }
        }
    };

    /*************************************************************************************************************
     * Reply... 추가
     */
    private final View.OnClickListener _replyQSListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            // In mode 68 the owner is inserted as a mention. In other modes the click goes to
            // attachFileListener.
            if (_execMode == 68) {

                BoardItem reqItem = (BoardItem) v.getTag();

                // The owner key is wrapped in "\b@" markers on both sides. For example, key 42
                // gives "\b@42\b@".
                _replyEditText.addObject(new ActionItem(reqItem.ownerUopk, reqItem.ownerName, 0L), "\b@" + reqItem.ownerUopk + "\b@");

            } else {
                attachFileListener.onClick(v);
            }
        }

    };


    /**
     * My Filter - 리스트 표시 옵션 메뉴.
     */
    private QuickAction _quickMenuFilter4My = null;
    /**
     * -1 means no filter action has been chosen yet.
     */
    private long _prevFilterActionId = -1L;

    private float _menuTextWidth = 0.0f;

}

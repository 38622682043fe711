package com.melrenia.nearbig.board;

import android.Manifest;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import com.melrenia.app.controls.MultiTagsTextView;
import com.melrenia.app.slidingmenu.SimpleSideDrawer;
import com.melrenia.nearbig.AddrbookSelectActivity;
import com.melrenia.nearbig.EzActivity;
import com.melrenia.nearbig.MakeMessageActivity;
import com.melrenia.nearbig.R;
import com.melrenia.nearbig.calendar.CalendarListActivity;
import com.melrenia.nearbig.cloud.dropbox.DropBoxLinkActivity4Direct;
import com.melrenia.nearbig.cloud.googledrive.GoogleDriveLinkActivity4Direct;
import com.melrenia.nearbig.cloud.onedrive.OneDriveLinkActivity4Direct;
import com.melrenia.nearbig.cloud.youtube.YouTubeLinkActivity;
import com.melrenia.nearbig.listener.AsyncTaskerUIListener;
import com.melrenia.nearbig.listener.CustmDialogListener;
import com.melrenia.nearbig.poll.EzPollEditActivity;
import com.melrenia.util.AppPermissionUtil;
import com.syravio.androidfilebrowser.FileBrowserActivity;
import com.syravio.androidfilebrowser.FileBrowserActivity4Direct;
import java.util.ArrayList;
import net.londatiga.android.OnActionItemClickListener;

/**
 * Compose screen for a board post. The left side drawer offers attachment sources: files, cloud
 * links, contacts, one calendar entry and one poll. The class also listens for async task UI,
 * dialog, quick-action and URL token callbacks.
 */
public class BoardWriteActivity extends EzActivity implements AsyncTaskerUIListener, View.OnClickListener, OnActionItemClickListener, CustmDialogListener, MultiTagsTextView.URLTokenListener {

    /**
     * Left side drawer that holds the attachment menu. Most menu actions do nothing while it is
     * closed and close it after they launch something.
     */
    private SimpleSideDrawer slide_me;

    /**
     * Position of the current quick menu target. It only changes through resetQuickMenu, which
     * also keeps _prevMenuIdx in step.
     */
    private int _quickMenuTargetsSelectedIndex = 0;

    /**
     * Row view for the file attachment, or null when no file is attached yet. Its btnDelete tag
     * carries the BWAttachData with the paths already chosen.
     */
    private LinearLayout _llAttachesSFile = null;

    /**
     * Attachments already added per kind. Each kind allows at most one, and reaching 1 blocks the
     * matching picker.
     */
    private int _cntAttachCalendar = 0;
    private int _cntAttachPoll = 0;

    /**
     * Handles a tap on a drawer menu id. Returns true when the tap was handled: a picker was
     * launched, a limit message was shown, or permissions were requested. Returns false when the
     * drawer was closed or the id is not listed here. When a permission request is made, nothing
     * is launched and the drawer stays open, so the user has to tap the item again after granting.
     */
    private boolean doWorkSM(int id) {
        boolean result = false;
        do {
            // These three checks run for every id, including ids that never use them.
            boolean bREAD_EXTERNAL_STORAGE = AppPermissionUtil.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE);
            boolean bWRITE_EXTERNAL_STORAGE = AppPermissionUtil.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            boolean bCAMERA = AppPermissionUtil.checkSelfPermission(this, Manifest.permission.CAMERA);

            Intent i;
            switch(id) {
                case R.id.sm_share_item1:
                case R.id.sm_share_item2:
                case R.id.sm_share_item4:
                case R.id.sm_share_item5:
                case R.id.sm_share_item6:
                case R.id.sm_share_item7:
                case R.id.sm_share_item8:
                {
                    // One intent is shared by all file items. The inner switch may replace its
                    // class with setClass and adds each item's own filter value.
                    i = new Intent("com.syravio.androidfilebrowser.SELECT_FILE_ACTION", null, this, FileBrowserActivity.class);
                    i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    i.putExtra("com.syravio.androidfilebrowser.selectType", 1);

                    //이미 첨부된 리스트를 전달.
                    if(null != _llAttachesSFile) {
                        Button btnDelete = _llAttachesSFile.findViewById(R.id.btnDelete);
                        BWAttachData att = (BWAttachData) btnDelete.getTag();
                        ArrayList<String> sfileListF = att.data.getStringArrayListExtra("com.syravio.androidfilebrowser.filePathRet");
                        i.putExtra("com.syravio.androidfilebrowser.filePathRet", sfileListF);
                    }

                    // Only the share cloud picker also sends this flag.
                    i.putExtra("shareCloud", 1);

                    // Each menu sets its file filter; missing permissions are requested instead of opening the browser.
                    switch (id) {
                        // Items 1 and 2 also need CAMERA and switch the target to the Direct
                        // browser. Items 4 to 8 keep the FileBrowserActivity set above.
                        case R.id.sm_share_item1: {
                            if(bREAD_EXTERNAL_STORAGE && bWRITE_EXTERNAL_STORAGE && bCAMERA) {
                                i.setClass(this, FileBrowserActivity4Direct.class);
                                i.putExtra("com.syravio.androidfilebrowser.fileExtFilter", 500);
                            } else {
                                ArrayList<String> arrReqPermission = new ArrayList<>();

                                if(! bREAD_EXTERNAL_STORAGE) {
                                    arrReqPermission.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                                }

                                if(! bWRITE_EXTERNAL_STORAGE) {
                                    arrReqPermission.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                                }

                                if(! bCAMERA) {
                                    arrReqPermission.add(Manifest.permission.CAMERA);
                                }

                                // Request code 0 is shared by the storage, camera and calendar
                                // requests. Only the contacts request uses its own code, 60001.
                                AppPermissionUtil.requestPermission(this, null, arrReqPermission.toArray(new String[]{}), 0);
                                return true;
                            }
                            break;
                        }
                        case R.id.sm_share_item2: {
                            if(bREAD_EXTERNAL_STORAGE && bWRITE_EXTERNAL_STORAGE && bCAMERA) {
                                i.setClass(this, FileBrowserActivity4Direct.class);
                                i.putExtra("com.syravio.androidfilebrowser.fileExtFilter", 501);
                            } else {
                                ArrayList<String> arrReqPermission = new ArrayList<>();

                                if(! bREAD_EXTERNAL_STORAGE) {
                                    arrReqPermission.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                                }

                                if(! bWRITE_EXTERNAL_STORAGE) {
                                    arrReqPermission.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                                }

                                if(! bCAMERA) {
                                    arrReqPermission.add(Manifest.permission.CAMERA);
                                }

                                AppPermissionUtil.requestPermission(this, null, arrReqPermission.toArray(new String[]{}), 0);
                                return true;
                            }
                            break;
                        }
                        case R.id.sm_share_item4: {
                            if(bREAD_EXTERNAL_STORAGE && bWRITE_EXTERNAL_STORAGE) {
                                i.putExtra("com.syravio.androidfilebrowser.fileExtFilter", 1);
                            } else {
                                ArrayList<String> arrReqPermission = new ArrayList<>();

                                if(! bREAD_EXTERNAL_STORAGE) {
                                    arrReqPermission.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                                }

                                if(! bWRITE_EXTERNAL_STORAGE) {
                                    arrReqPermission.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                                }

                                AppPermissionUtil.requestPermission(this, null, arrReqPermission.toArray(new String[]{}), 0);
                                return true;
                            }
                            break;
                        }
                        case R.id.sm_share_item5: {
                            if(bREAD_EXTERNAL_STORAGE && bWRITE_EXTERNAL_STORAGE) {
                                i.putExtra("com.syravio.androidfilebrowser.fileExtFilter", 2);
                            } else {
                                ArrayList<String> arrReqPermission = new ArrayList<>();

                                if(! bREAD_EXTERNAL_STORAGE) {
                                    arrReqPermission.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                                }

                                if(! bWRITE_EXTERNAL_STORAGE) {
                                    arrReqPermission.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                                }

                                AppPermissionUtil.requestPermission(this, null, arrReqPermission.toArray(new String[]{}), 0);
                                return true;
                            }
                            break;
                        }
                        // Unlike items 1, 2, 4 and 5, items 6 to 8 return false right away when
                        // the drawer is closed. The intent built above is then dropped without
                        // being started.
                        case R.id.sm_share_item6: {
                            if(slide_me.isClosed()) {
                                return false;
                            }

                            if(bREAD_EXTERNAL_STORAGE && bWRITE_EXTERNAL_STORAGE) {
                                i.putExtra("com.syravio.androidfilebrowser.fileExtFilter", 3);
                            } else {
                                ArrayList<String> arrReqPermission = new ArrayList<>();

                                if(! bREAD_EXTERNAL_STORAGE) {
                                    arrReqPermission.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                                }

                                if(! bWRITE_EXTERNAL_STORAGE) {
                                    arrReqPermission.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                                }

                                AppPermissionUtil.requestPermission(this, null, arrReqPermission.toArray(new String[]{}), 0);
                                return true;
                            }
                            break;
                        }
                        case R.id.sm_share_item7: {
                            if(slide_me.isClosed()) {
                                return false;
                            }

                            if(bREAD_EXTERNAL_STORAGE && bWRITE_EXTERNAL_STORAGE) {
                                i.putExtra("com.syravio.androidfilebrowser.fileExtFilter", 6);
                            } else {
                                ArrayList<String> arrReqPermission = new ArrayList<>();

                                if(! bREAD_EXTERNAL_STORAGE) {
                                    arrReqPermission.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                                }

                                if(! bWRITE_EXTERNAL_STORAGE) {
                                    arrReqPermission.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                                }

                                AppPermissionUtil.requestPermission(this, null, arrReqPermission.toArray(new String[]{}), 0);
                                return true;
                            }
                            break;
                        }
                        case R.id.sm_share_item8: {
                            if(slide_me.isClosed()) {
                                return false;
                            }

                            if(bREAD_EXTERNAL_STORAGE && bWRITE_EXTERNAL_STORAGE) {
                                i.putExtra("com.syravio.androidfilebrowser.fileExtFilter", 0);
                            } else {
                                ArrayList<String> arrReqPermission = new ArrayList<>();

                                if(! bREAD_EXTERNAL_STORAGE) {
                                    arrReqPermission.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                                }

                                if(! bWRITE_EXTERNAL_STORAGE) {
                                    arrReqPermission.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                                }

                                AppPermissionUtil.requestPermission(this, null, arrReqPermission.toArray(new String[]{}), 0);
                                return true;
                            }
                            break;
                        }
                    }

                    // Extras common to every file item are added last. This code is only reached
                    // when the permissions were held and nothing returned early.
                    i.putExtra("ezgallery.set.showattach", 1);
                    i.putExtra("_execMode", 80);

                    // Request code 6 is shared with the share cloud item, so the result handler
                    // gets the same code for both.
                    startActivityForResult(i, 6);

                    slide_me.closeLeftSide();
                    result = true;
                    break;
                }
                // A closed drawer leaves result false through break, without an early return.
                case R.id.sm_share_item9: { // Share Cloud
                    if(slide_me.isClosed()) {
                        break;
                    }

                    if(bREAD_EXTERNAL_STORAGE && bWRITE_EXTERNAL_STORAGE) {
                        i = new Intent(this, MakeMessageActivity.class);
                        i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

                        i.putExtra("shareCloud", 1);

                        startActivityForResult(i, 6);

                        slide_me.closeLeftSide();
                        result = true;
                        break;
                    } else {
                        ArrayList<String> arrReqPermission = new ArrayList<>();

                        if(! bREAD_EXTERNAL_STORAGE) {
                            arrReqPermission.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                        }

                        if(! bWRITE_EXTERNAL_STORAGE) {
                            arrReqPermission.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                        }

                        AppPermissionUtil.requestPermission(this, null, arrReqPermission.toArray(new String[]{}), 0);
                        result = true;
                        break;
                    }
                }
                case R.id.sm_share_item10:  // Addrbook Select
                {
                    if(slide_me.isClosed()) {
                        break;
                    }

                    // Contacts permissions are checked here, only for this item, and not with the
                    // storage checks at the top.
                    boolean bWRITE_CONTACTS = AppPermissionUtil.checkSelfPermission(this, Manifest.permission.WRITE_CONTACTS);
                    boolean bREAD_CONTACTS = AppPermissionUtil.checkSelfPermission(this, Manifest.permission.READ_CONTACTS);

                    if(!bWRITE_CONTACTS || !bREAD_CONTACTS) {
                        ArrayList<String> arrReqPermission = new ArrayList<>();

                        if(!bWRITE_CONTACTS) {
                            arrReqPermission.add(Manifest.permission.WRITE_CONTACTS);
                        }

                        if(!bREAD_CONTACTS) {
                            arrReqPermission.add(Manifest.permission.READ_CONTACTS);
                        }
                        // A separate request code lets the permission result for contacts be told
                        // apart from the generic code 0 requests.
                        AppPermissionUtil.requestPermission(this, null, arrReqPermission.toArray(new String[]{}), 60001);
                        result = true;
                        break;
                    }

                    Intent it = new Intent(this, AddrbookSelectActivity.class);
                    it.putExtra("_execMode", 40);
                    it.putExtra("_title", getString(R.string.lb_targetshare_oemaddr));
                    startActivityForResult(it, 3);

                    slide_me.closeLeftSide();

                    result = true;
                    break;
                }
                case R.id.sm_share_item11: { // 일정 메뉴
                    if(slide_me.isClosed()) {
                        break;
                    }

                    boolean bREAD_CALENDAR = AppPermissionUtil.checkSelfPermission(this, Manifest.permission.READ_CALENDAR);

                    if(!bREAD_CALENDAR) {
                        AppPermissionUtil.requestPermission(this, null, new String[]{Manifest.permission.READ_CALENDAR}, 0);
                        result = true;
                        break;
                    }

                    // Only one schedule may be attached. At the limit the user gets the error
                    // message, but the drawer still closes and the tap counts as handled.
                    if(_cntAttachCalendar >= 1) {
                        ShowMessage(getString(R.string.msg_error_board_maxattach, getString(R.string.lb_common_schedule), 1));
                    } else {
                        i = new Intent(this, CalendarListActivity.class);
                        i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        startActivityForResult(i, 4);
                    }

                    slide_me.closeLeftSide();

                    result = true;
                    break;
                }
                case R.id.sm_share_item12: { // 투표 메뉴
                    if(slide_me.isClosed()) {
                        break;
                    }

                    // Same one-item limit as the schedule, applied to polls.
                    if(_cntAttachPoll >= 1) {
                        ShowMessage(getString(R.string.msg_error_board_maxattach, getString(R.string.lb_common_poll), 1));
                    } else {
                        i = new Intent(this, EzPollEditActivity.class);
                        i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        // Edit type 0 is passed whenever a new poll is started from this menu.
                        i.putExtra("_edit_type", 0);
                        startActivityForResult(i, 8);
                    }
                    slide_me.closeLeftSide();

                    result = true;
                    break;
                }
                case R.id.sm_share_citem1: { // GoogleDrive
                    if(slide_me.isClosed()) {
                        break;
                    }

                    // All four cloud pickers use CLEAR_TOP and the shared request code 20. The
                    // result handler therefore cannot tell the provider from the request code
                    // alone.
                    i = new Intent(this, GoogleDriveLinkActivity4Direct.class);
                    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    i.putExtra("_cloudActionTo", GoogleDriveLinkActivity4Direct.GOOGLEDRIVE_SELECT4DIRECT);
                    startActivityForResult(i, 20);

                    slide_me.closeLeftSide();

                    result = true;
                    break;
                }
                case R.id.sm_share_citem2: { // DropBox
                    if(slide_me.isClosed()) {
                        break;
                    }

                    i = new Intent(this, DropBoxLinkActivity4Direct.class);
                    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    i.putExtra("_cloudActionTo", DropBoxLinkActivity4Direct.DROPBOX_SELECT4DIRECT);
                    startActivityForResult(i, 20);

                    slide_me.closeLeftSide();

                    result = true;
                    break;
                }
                case R.id.sm_share_citem3: { // OneDrive
                    if(slide_me.isClosed()) {
                        break;
                    }

                    i = new Intent(this, OneDriveLinkActivity4Direct.class);
                    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    i.putExtra("_cloudActionTo", GoogleDriveLinkActivity4Direct.GOOGLEDRIVE_SELECT4DIRECT);
                    startActivityForResult(i, 20);

                    slide_me.closeLeftSide();

                    result = true;
                    break;
                }
                case R.id.sm_share_citem4: { // YouTube
                    if(slide_me.isClosed()) {
                        break;
                    }

                    i = new Intent(this, YouTubeLinkActivity.class);
                    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    i.putExtra("_cloudActionTo", YouTubeLinkActivity.YOUTUBE_SELECT);
                    startActivityForResult(i, 20);

                    slide_me.closeLeftSide();

                    result = true;
                    break;
                }
            }
        } while(false);

        return result;
    }

    /**
     * Index that was selected before the last real change of the quick menu selection.
     */
    int _prevMenuIdx = 0;

    /**
     * Reselecting the current position changes nothing. This keeps _prevMenuIdx pointing at the
     * last different selection instead of overwriting it with the same value.
     */
    private void resetQuickMenu(int pos) {
        if (pos != _quickMenuTargetsSelectedIndex) {
            _prevMenuIdx = _quickMenuTargetsSelectedIndex;
            _quickMenuTargetsSelectedIndex = pos;
        }
    }
}

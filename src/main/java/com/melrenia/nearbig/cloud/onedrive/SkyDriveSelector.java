/*
 * Browses a OneDrive account folder by folder and acts on the entries the user checks. loadFolder
 * fetches a folder's children through the Live Connect client and fills the list adapter, while
 * mPrevFolderIds records the folders the user passes through on the way down and gives them back
 * on the way up. Checkbox taps fill mObjsChecked, and checkMenuButton then retitles and retags
 * three bottom buttons from the launch mode, move mode and current selection, so onClick can
 * dispatch on the tag. Blocking network commands run in SkyDriveNetWorker, and transfers run in
 * separate upload and download tasks. A banner area shows ads and file-transfer progress posted by
 * BannerManager.
 */
package com.melrenia.nearbig.cloud.onedrive;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.melrenia.app.CheckImageView;
import com.melrenia.app.CustomDialog;
import com.melrenia.nearbig.NearbigDef;
import com.melrenia.nearbig.R;
import com.melrenia.nearbig.ad.AdViewManager;
import com.melrenia.nearbig.conf.NMConfiguration;
import com.melrenia.nearbig.data.BannerItem;
import com.melrenia.nearbig.data.FileItem;
import com.melrenia.nearbig.listener.AsyncTaskerUIListenerExt;
import com.melrenia.nearbig.manager.BannerManager;
import com.melrenia.util.AndroidTools;
import com.melrenia.util.AppPermissionUtil;
import com.melrenia.util.ByteUtils;
import com.microsoft.live.LiveConnectClient;
import com.microsoft.live.LiveDownloadOperation;
import com.microsoft.live.LiveDownloadOperationListener;
import com.microsoft.live.LiveOperation;
import com.microsoft.live.LiveOperationException;
import com.microsoft.live.LiveOperationListener;
import com.syravio.androidfilebrowser.FileBrowserActivity;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Map;
import java.util.Stack;

import net.daum.adam.publisher.AdView;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Single activity that fills three listener roles itself: view clicks for the menu, the share
 * button and the row checkboxes, BannerManager notices, and task UI callbacks. It finishes with
 * RESULT_CANCELED from the left title button, or with RESULT_OK and a "_cloudFileItem" list of
 * share links.
 */
public class SkyDriveSelector extends Activity implements View.OnClickListener, BannerManager.BannerNotifyListener, AsyncTaskerUIListenerExt {
    /**
     * Id handed to showDialog when a plain file or notebook row is tapped; the bundle passed with
     * it is always empty.
     */
    private static final int DIALOG_DOWNLOAD_ID = 0;

    /**
     * Parent folder ID for skydrive root folder.
     */
    private static final String HOME_FOLDER = "me/skydrive";

    /**
     * The ID for the current folder.
     */
    private String mCurrentFolderId;

    /**
     * The ID for the skydrive root folder
     */
    private String mRootFolderId = null;

    /**
     * The IDs of the previously opened folders
     */
    private Stack<String> mPrevFolderIds;

    /**
     * The Live Connect client.
     */
    private LiveConnectClient mClient;

    /**
     * The ListView that will display the skydrive objects.
     */
    private ListView mListView;

    /**
     * Checked entries keyed by object id, so checking the same entry twice keeps one copy.
     * loadFolder empties it on every folder change except in move mode, where it carries the
     * entries to the target folder. Hashtable enumeration order is unspecified, so commands act on
     * the entries in no fixed order.
     */
    private Hashtable<String, SkyDriveObject> mObjsChecked = new Hashtable<>();

    /**
     * The array adapter for the list view.
     */
    private SkyDriveListAdapter mAdapter;
    /**
     * Bottom menu layout holding buttons btnF1 to btnF3 and the divider tvDiv3; checkMenuButton
     * rewrites their text, tags and visibility.
     */
    private View mPopupView;

    public static final String	EXTRA_PATH = "path";
    /**
     * Launch modes read from the "_execMode" intent extra. In the copy-direct mode the share
     * button and every row checkbox are hidden, and the menu offers only a new folder and copying
     * the caller's files into the folder being shown.
     */
    public static final int		EXEC_SKYDRIVE_SELECTOR_BASIC		= 102;
    public static final int		EXEC_SKYDRIVE_SELECTOR_COPY_DIRECT	= 103;

    private int _execMode = EXEC_SKYDRIVE_SELECTOR_BASIC;
    /**
     * True between a "_move" tap and its completion or cancel. While it is set, loadFolder keeps
     * the selection and the menu shows move-done and cancel.
     */
    private boolean bSetMove = false;
    /**
     * Folder in which the move started; tapping "_movedone" while still in this folder cancels
     * instead of moving.
     */
    private String  fileSavedFolderId = null;
    /**
     * Lazily inflated ".." row, used as the list header while mPrevFolderIds is not empty; row
     * clicks compare views against it to go up one level.
     */
    private View  _headerViewUpFolder = null;

    /**
     * Two ad views from AdViewManager.makeAdView, either of which may be null. onResume, onPause
     * and onDestroy drive their lifecycle, and requestAdView loads the second one.
     */
    private AdView                       adView = null;
    private com.google.android.gms.ads.AdView adMob = null;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        // Screen mode 1 locks portrait, 2 locks landscape, and any other value follows the sensor.
        NMConfiguration conf = NMConfiguration.getInstance(this);
        if (conf.getScreenMode() == 1) {
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else if (conf.getScreenMode() == 2) {
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else {
          this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        }
        setTheme(R.style.custom_titlebar);
        // The custom title feature must be requested before setContentView, so it comes ahead of
        // super.onCreate and the layout; setFeatureInt below then installs the title layout once
        // the content exists.
        this.requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.listview_cloud_activity);

        this.getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.titlebar_left);

        // A missing extra falls back to the basic mode.
        _execMode = this.getIntent().getIntExtra("_execMode", EXEC_SKYDRIVE_SELECTOR_BASIC);

        Button btnLeft = (Button)findViewById(R.id.ctbar_btnleft);
        btnLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The left title button always cancels. Its label is replaced with used/total
                // quota once the quota request in checkParentFolder returns.
                setResult(RESULT_CANCELED);
                finish();
            }});
        btnLeft.setText(R.string.lb_sm_cloud_youtube);

        TextView tvInfo = (TextView)findViewById(R.id.ctbar_info);
        tvInfo.setVisibility(View.VISIBLE);
        tvInfo.setCompoundDrawablesWithIntrinsicBounds(R.drawable.onedrive, 0, 0, 0);
        Button btnRight = (Button)findViewById(R.id.ctbar_btnright);
        // Sharing is offered only in the basic mode; the copy-direct mode also hides the row
        // checkboxes, so it has no selection to share.
        if (_execMode == EXEC_SKYDRIVE_SELECTOR_COPY_DIRECT) {
            btnRight.setVisibility(View.GONE);
        } else {
            btnRight.setVisibility(View.VISIBLE);
            btnRight.setText(R.string.lb_common_shared);
            btnRight.setOnClickListener(this);
        }

        // Created before the first load, so the back key, the header check and the item clicks
        // always have a stack to inspect.
        mPrevFolderIds = new Stack<>();
        // Every menu button routes to this activity's onClick, which reads the tag set by
        // checkMenuButton, so the tags are assigned right below, before any tap can arrive.
        mPopupView = (LinearLayout) findViewById(R.id.menu_layout);
        Button button = (Button) mPopupView.findViewById(R.id.btnF1);
        button.setOnClickListener(this);
        Button button1 = (Button) mPopupView.findViewById(R.id.btnF2);
        button1.setOnClickListener(this);
        Button button2 = (Button) mPopupView.findViewById(R.id.btnF3);
        button2.setOnClickListener(this);

        // Set up the menu buttons
        checkMenuButton();

        // Set up the list view.
        mListView = (ListView) findViewById(R.id.mylist);
        mListView.setTextFilterEnabled(true);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The header row is recognised by view identity. For other rows, getItemAtPosition
                // on the parent is used because a list with a header wraps the adapter and shifts
                // positions by one.
                if (_headerViewUpFolder != null && _headerViewUpFolder.equals(view)) {
                    // This is reachable only while the header is shown, which checkParentFolder
                    // allows only when the history is not empty, so pop has an id to return.
                    loadFolder(mPrevFolderIds.pop());
                } else {
                    final SkyDriveObject skyDriveObj = (SkyDriveObject) parent.getItemAtPosition(position);
                    // The entry's visitor picks the action. Folders and albums push the current id
                    // and open the child; photos, videos and audio open a preview dialog; files
                    // and notebooks request the download dialog.
                    skyDriveObj.accept(new SkyDriveObject.Visitor() {
                        @Override
                        public void visit(final SkyDriveAlbum album) {
                            mPrevFolderIds.push(mCurrentFolderId);
                            loadFolder(album.getId());
                        }

                        @Override
                        public void visit(final SkyDrivePhoto photo) {
                            ViewPhotoDialog dialog = new ViewPhotoDialog(SkyDriveSelector.this, photo);
                            dialog.setOwnerActivity(SkyDriveSelector.this);
                            dialog.show();
                        }

                        @Override
                        public void visit(final SkyDriveFolder folder) {
                            mPrevFolderIds.push(mCurrentFolderId);
                            loadFolder(folder.getId());
                        }

                        @Override
                        public void visit(final SkyDriveFile file) {
                            Bundle b = new Bundle();
                            showDialog(DIALOG_DOWNLOAD_ID, b);
                        }

                        @Override
                        public void visit(final SkyDriveVideo video) {
                            PlayVideoDialog dialog = new PlayVideoDialog(SkyDriveSelector.this, video);
                            dialog.setOwnerActivity(SkyDriveSelector.this);
                            dialog.show();
                        }

                        @Override
                        public void visit(final SkyDriveAudio audio) {
                            PlayAudioDialog audioDialog = new PlayAudioDialog(SkyDriveSelector.this, audio);
                            audioDialog.show();
                        }

                        @Override
                        public void visit(SkyDriveNotebook notebook) {
                            Bundle b = new Bundle();
                            showDialog(DIALOG_DOWNLOAD_ID, b);
                        }
                    });
                }
            }
        });

        // The adapter starts empty; the root listing requested just below fills it when it
        // returns.
        mAdapter = new SkyDriveListAdapter(SkyDriveSelector.this);
        mListView.setAdapter(mAdapter);

        // The client comes from the shared OneDriveConfig instance and serves every request here
        // except the upload, which fetches it again. The first load shows the root path with an
        // empty history.
        mClient = OneDriveConfig.getInstance().getConnectClient();
        loadFolder(HOME_FOLDER);

        initBannerConf();
        // makeAdView returns the two ad views in a fixed order: index 0 is cast to the publisher
        // AdView and index 1 to the AdMob view.
        Object[] objAd = AdViewManager.makeAdView(this);
        adView = (AdView)objAd[0];
        adMob = (com.google.android.gms.ads.AdView)objAd[1];
        requestAdView();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Either ad view may be null, so each is resumed only if present.
        if (adView != null) {
            adView.resume();
        }
        if (adMob != null) {
            adMob.resume();
        }
    }

    @Override
    public void onPause() {
        // Ad views are paused here and resumed in onResume. They are destroyed in onDestroy.
        if (adView != null) {
            adView.pause();
        }
        if (adMob != null) {
            adMob.pause();
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        if (adView != null) {
            // Each ad view is detached from the llBanner layout before destroy, and its field is
            // nulled so later lifecycle calls skip it.
            LinearLayout relativeLayout = (LinearLayout) findViewById(R.id.llBanner);
            relativeLayout.removeView(adView);
            adView.destroy();
            adView = null;
        }
        if (adMob != null) {
            LinearLayout relativeLayout = (LinearLayout) findViewById(R.id.llBanner);
            relativeLayout.removeView(adMob);
            adMob.destroy();
            adMob = null;
        }
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {
        boolean handled;
		if (keyCode==KeyEvent.KEYCODE_BACK) {
			// Back first walks up the folder history. At the root the key is passed to
			// super.onKeyDown.
			if (mPrevFolderIds.isEmpty()) {
                handled = super.onKeyDown(keyCode, event);
			} else {
				loadFolder(mPrevFolderIds.pop());
                handled = true;
			}
		} else {
			handled = super.onKeyDown(keyCode, event);
		}
        return handled;
    }

    /**
     * Albums count as folders here, so a selection holding either one blocks saving and sharing.
     */
    private boolean isCheckedFolderExists() {
        Enumeration<SkyDriveObject> checkedObject = mObjsChecked.elements();
        while (checkedObject.hasMoreElements()) {
            SkyDriveObject item = checkedObject.nextElement();
            if (item instanceof SkyDriveFolder || item instanceof SkyDriveAlbum) {
                return true;
            }
        }
        return false;
    }

    /**
     * Used to hide the save button, and to reject a save, when any checked entry is a notebook.
     */
    private boolean isCheckedOneNoteExists() {
        Enumeration<SkyDriveObject> checkedObject = mObjsChecked.elements();
        while (checkedObject.hasMoreElements()) {
            SkyDriveObject item = checkedObject.nextElement();
            if (item instanceof SkyDriveNotebook) {
                return true;
            }
        }
        return false;
    }

    /**
     * Picks one of four menu states in a fixed order of precedence: the copy-direct mode, then
     * move mode, then a non-empty selection, then the idle state. The tags written here are the
     * commands onClick matches on, so a button's text and tag must change together. Example: with
     * two files checked and no move under way, F1 becomes delete, F2 move and F3 save. If one of
     * them is a notebook, F3 and its divider are hidden, but F3 keeps the "_save" tag.
     */
    private void checkMenuButton() {
        Button   buttonF1 = (Button) mPopupView.findViewById(R.id.btnF1);
        Button   buttonF2 = (Button) mPopupView.findViewById(R.id.btnF2);
        Button   buttonF3 = (Button) mPopupView.findViewById(R.id.btnF3);

        if (_execMode == EXEC_SKYDRIVE_SELECTOR_COPY_DIRECT) {
            //복사-파일탐색기
            mPopupView.findViewById(R.id.tvDiv3).setVisibility(View.GONE);
            buttonF3.setVisibility(View.GONE);
            // In the copy-direct mode, F2's "_saveHear" tag starts copying the caller's files into
            // the folder being shown.
            buttonF1.setText(R.string.lb_common_newfolder);
            buttonF1.setTag("_newfolder");
            buttonF2.setText(R.string.lb_common_copydone);
            buttonF2.setTag("_saveHear");
        } else if (bSetMove) {
            mPopupView.findViewById(R.id.tvDiv3).setVisibility(View.GONE);
            buttonF3.setVisibility(View.GONE);
            buttonF1.setText(R.string.lb_common_movedone);
            buttonF1.setTag("_movedone");
            buttonF2.setText(R.string.lb_cancel);
            buttonF2.setTag("_cancel");
        } else if (mObjsChecked.size() > 0) {
            if (isCheckedOneNoteExists()) {
                mPopupView.findViewById(R.id.tvDiv3).setVisibility(View.GONE);
                buttonF3.setVisibility(View.GONE);
                buttonF3.setTag("_save");
            } else {
                mPopupView.findViewById(R.id.tvDiv3).setVisibility(View.VISIBLE);
                buttonF3.setVisibility(View.VISIBLE);
                buttonF3.setTag("_save");
            }
            buttonF1.setText(R.string.lb_common_delete);
            buttonF1.setTag("_delete");
            buttonF2.setText(R.string.lb_common_move);
            buttonF2.setTag("_move");
        } else {
            mPopupView.findViewById(R.id.tvDiv3).setVisibility(View.GONE);
            buttonF3.setVisibility(View.GONE);
            buttonF1.setText(R.string.lb_common_newfolder);
            buttonF1.setTag("_newfolder");
            buttonF2.setText(R.string.lb_common_upload);
            buttonF2.setTag("_upload");
        }
    }

    /**
     * Brings the ".." header in line with the history, then refreshes the quota shown on the left
     * title button. It runs after every successful folder load and after deletions.
     */
    private void checkParentFolder() {
        if (mPrevFolderIds.isEmpty()) {
            if (mListView.getHeaderViewsCount() > 0 && _headerViewUpFolder != null) {
                // Detaching the adapter and setting it again around the header change makes the
                // list rebuild its header wrapper with the current set of headers.
                mListView.setAdapter(null);
                mListView.removeHeaderView(_headerViewUpFolder);
                mListView.setAdapter(mAdapter);
            }
        } else {
            if (_headerViewUpFolder == null) {
                // The header reuses the list item layout with a directory icon, no size line and
                // an invisible checkbox; it is inflated once and kept.
                _headerViewUpFolder = LayoutInflater.from(this).inflate(R.layout.cloud_list_item, null);
                CheckImageView imgThumb = (CheckImageView) _headerViewUpFolder.findViewById(R.id.thumbnail);
                imgThumb.setSelectable(false);
                imgThumb.setImageResource(R.drawable.ftype_dir);
                ((TextView)_headerViewUpFolder.findViewById(R.id.mainText)).setText("..");
                _headerViewUpFolder.findViewById(R.id.subText).setVisibility(View.GONE);
                _headerViewUpFolder.findViewById(R.id.CheckBox01).setVisibility(View.INVISIBLE);
            }
            if (mListView.getHeaderViewsCount() == 0) {
                mListView.setAdapter(null);
                mListView.addHeaderView(_headerViewUpFolder);
                mListView.setAdapter(mAdapter);
            }
        }

        // Quota failures are ignored, and the title keeps its previous text.
        mClient.getAsync("/me/skydrive/quota", new LiveOperationListener() {
            @Override
            public void onError(final LiveOperationException exception, final LiveOperation operation) {
            }

            @Override
            public void onComplete(final LiveOperation operation) {
                JSONObject result = operation.getResult();
                if (!result.has("error")) {
                   // Used space is derived as quota minus available. Example: quota 5368709120 and
                   // available 4294967296 give used 1073741824, shown through the short size
                   // formatter as used/total after the service label.
                   long total = result.optLong("quota");
                   long used = total - result.optLong("available");
                   String sizeT = getString(R.string.lb_sm_cloud_onedrive) + " ("
                           + AndroidTools.getFileSizeDisplayedShort(used) + "/"
                           + AndroidTools.getFileSizeDisplayedShort(total) + ")";
                   Button btnLeft = (Button)findViewById(R.id.ctbar_btnleft);
                   btnLeft.setText(sizeT);
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        // Menu buttons dispatch on the tag string that checkMenuButton gave them. The right title
        // button shares the selection, and row checkboxes update it.
        if (v.getId() == R.id.btnF1 || v.getId() == R.id.btnF2 || v.getId() == R.id.btnF3) {
            String cmd = (String) v.getTag();
            // Opens a name prompt. An empty name only shows a toast, and dismiss is called only
            // for a non-empty name. A non-empty name also clears the field and creates the folder
            // in the background, after which the current folder reloads.
            if (cmd.equals("_newfolder")) {
                final View mDlgViewInput = getLayoutInflater().inflate(R.layout.titleinput_dlgview, null);

                CustomDialog.Builder customBuilder = new CustomDialog.Builder(this);
                customBuilder.setTitle(R.string.lb_common_newfolder)
                        .setMessage(R.string.lb_input_foldername)
                        .setPositiveButton(getString(R.string.lb_ok),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        EditText edName = (EditText)(mDlgViewInput.findViewById(R.id.edtTitle));
                                        String name = edName.getText().toString();
                                        if (name.length() == 0) {
                                            String message = getString(R.string.lb_input_name_req);
                                            Toast.makeText(SkyDriveSelector.this, message, Toast.LENGTH_SHORT).show();
                                        } else {
                                            dialog.dismiss();
                                            edName.setText("");

                                            new SkyDriveNetWorker().execute(SkyDriveNetWorker.CMD_NEWFOLDER, name);
                                        }
                                    }
                                })
                        .setNegativeButton(R.string.lb_cancel,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.cancel();
                                    }
                                })
                        .setContentView(mDlgViewInput);

                Dialog dialog = customBuilder.create();
                dialog.show();
            } else if (cmd.equals("_delete")) {
                // The worker tries to delete every checked entry, then prunes the deleted ones
                // from the list locally.
                if (mObjsChecked.size() > 0) {
                    new SkyDriveNetWorker().execute(SkyDriveNetWorker.CMD_DELETEFILE);
                } else {
                    AndroidTools.showCustomDialog(this, 9001,
                            getString(R.string.lb_cenb_flva_myfile_checked4delete_nosel_fail));
                    checkMenuButton();
                }
            } else if (cmd.equals("_cancel")) {
                // Cancel leaves move mode and drops the whole selection; the adapter refresh
                // unticks every visible checkbox.
                bSetMove = false;
                mObjsChecked.clear();
                mAdapter.notifyDataSetChanged();
                checkMenuButton();
            } else if (cmd.equals("_upload")) {
                // Both storage permissions are needed before the file browser opens. When either
                // is missing, this branch only requests the missing ones, and the upload starts on
                // a later tap once both are granted.
                boolean bREAD_EXTERNAL_STORAGE =  AppPermissionUtil.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE);
                boolean bWRITE_EXTERNAL_STORAGE =  AppPermissionUtil.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
                if (bREAD_EXTERNAL_STORAGE && bWRITE_EXTERNAL_STORAGE) {
                    Intent i = new Intent("com.syravio.androidfilebrowser.SELECT_FILE_ACTION", null, this, FileBrowserActivity.class);
                    i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    i.putExtra("_execMode", NearbigDef.EXEC_CLOUD_UPLOAD);
                    i.putExtra("com.syravio.androidfilebrowser.selectType", 1);
                    // The final argument 1 matches the request code that onActivityResult checks
                    // before it uploads the returned paths.
                    FileBrowserActivity.launchPopup(this, i, getString(R.string.lb_cloud_upload_add), -1, 1);
                } else {
                    ArrayList<String> arrReqPermission = new ArrayList<String>();
                    if (!bREAD_EXTERNAL_STORAGE) {
                        arrReqPermission.add(Manifest.permission.READ_EXTERNAL_STORAGE);
                    }
                    if (!bWRITE_EXTERNAL_STORAGE) {
                        arrReqPermission.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                    }
                    AppPermissionUtil.requestPermission(this, null, arrReqPermission.toArray(new String[0]), 0);
                }
            } else if (cmd.equals("_move")){
                if (mObjsChecked.size() > 0) {
                    // Move mode starts in the current folder. The user then browses to the target,
                    // and loadFolder keeps the selection while bSetMove is set.
                    bSetMove = true;
                    fileSavedFolderId = mCurrentFolderId;
                    mAdapter.notifyDataSetChanged();
                    checkMenuButton();
                } else {
                    AndroidTools.showCustomDialog(this, 9001,
                            getString(R.string.lb_cenb_flva_myfile_checked4move_nosel_fail));
                    checkMenuButton();
                }
            } else if (cmd.equals("_movedone")){
                // A move runs only when the target differs from the source folder; finishing in
                // the source folder just leaves move mode. Example: entries checked in folder A,
                // then browsing to B and tapping done moves them to B; browsing back to A first
                // moves nothing.
                if (fileSavedFolderId != null && !fileSavedFolderId.equals(mCurrentFolderId)) {
                    new SkyDriveNetWorker().execute(SkyDriveNetWorker.CMD_MOVEFILE);
                } else {
                    bSetMove = false;
                    mObjsChecked.clear();
                    mAdapter.notifyDataSetChanged();
                    checkMenuButton();
                }
            } else if (cmd.equals("_save")) {
                if (mObjsChecked.size() > 0) {
                    boolean bREAD_EXTERNAL_STORAGE =  AppPermissionUtil.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE);
                    boolean bWRITE_EXTERNAL_STORAGE =  AppPermissionUtil.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
                    if (bREAD_EXTERNAL_STORAGE && bWRITE_EXTERNAL_STORAGE) {
                        // Saving downloads plain entries only. Folders or albums are checked
                        // first, then notebooks, and either one is rejected with a dialog before
                        // anything starts.
                        if (isCheckedFolderExists()) {
                            AndroidTools.showCustomDialog(this, 9001,
                                    getString(R.string.msg_error_foldercannotsave));
                        } else if (isCheckedOneNoteExists()) {
                            AndroidTools.showCustomDialog(this, 9001,
                                    getString(R.string.msg_error_onenote_cannotsave));
                        } else {
                            // The checked entries are copied into a list and downloaded into the
                            // configured local directory by the download task.
                            ArrayList<SkyDriveObject> list = new ArrayList<>(mObjsChecked.values());
                            new OneDriveDownloadTask(
                                    this,
                                    this,
                                    mClient,
                                    list,
                                    NMConfiguration.getInstance(this).getNearFileSFDirPath()).execute();
                        }
                    } else {
                        ArrayList<String> arrReqPermission = new ArrayList<String>();
                        if (!bREAD_EXTERNAL_STORAGE) {
                            arrReqPermission.add(Manifest.permission.READ_EXTERNAL_STORAGE);
                        }
                        if (!bWRITE_EXTERNAL_STORAGE) {
                            arrReqPermission.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                        }
                        AppPermissionUtil.requestPermission(this, null, arrReqPermission.toArray(new String[0]), 0);
                    }
                } else {
                    AndroidTools.showCustomDialog(this, 9001,
                            getString(R.string.lb_cenb_flva_myfile_checked4save_nosel_fail));
                    checkMenuButton();
                }
            } else if (cmd.equals("_saveHear")) {
                // Copies the files handed in by the caller into the folder being shown.
                new SkyDriveNetWorker().execute(SkyDriveNetWorker.CMD_COPYFILE);
            }
        } else if (v.getId() == R.id.ctbar_btnright) {
            // Share collects read links for every checked entry. Folders and albums are rejected,
            // and an empty selection only brings up a prompt dialog.
            if (mObjsChecked.size() > 0) {
                if (isCheckedFolderExists()) {
                    AndroidTools.showCustomDialog(this, 9001,
                            getString(R.string.msg_error_foldercannotshare));
                } else {
                    new SkyDriveNetWorker().execute(SkyDriveNetWorker.CMD_GETSHARELINK);
                }
            } else {
                AndroidTools.showCustomDialog(this, 9001,
                        getString(R.string.msg_select_shared_file));
            }
        } else if (v instanceof CheckBox) {
            // The checkbox's tag is the entry set by the adapter's setCheck. Both adding and
            // removing check the map first, so a tap that matches the current state changes
            // nothing.
            SkyDriveObject dobj = (SkyDriveObject) v.getTag();
            CheckBox cb = (CheckBox) v;
            if (cb.isChecked() && !mObjsChecked.containsKey(dobj.getId())) {
                mObjsChecked.put(dobj.getId(), dobj);
            } else if (!cb.isChecked() && mObjsChecked.containsKey(dobj.getId())) {
                mObjsChecked.remove(dobj.getId());
            }

            checkMenuButton();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only results with request code 1 start an upload. Each returned path becomes a File sent
        // to the folder that is current when the result arrives.
        if (resultCode == RESULT_OK) {
            if (requestCode == 1) {
                // The file browser returns its picks as a string list under its filePathRet extra.
                ArrayList<String> filePaths = data.getStringArrayListExtra("com.syravio.androidfilebrowser.filePathRet");
                ArrayList<File> upFiles = new ArrayList<>();
                for (String filePath : filePaths) {
                    upFiles.add(new File(filePath));
                }
                new OneDriveUploadTask(
                        this,
                        this,
                        OneDriveConfig.getInstance().getConnectClient(),
                        "",
                        mCurrentFolderId,
                        upFiles).execute();
            }
        }
    }

    /**
     * Loads files and folders in the specified folder.
     *
     * @param folderId the folder id
     */
    private void loadFolder(final String folderId) {
        assert folderId != null;

        // The id is recorded before the request goes out, and later commands and uploads read it
        // as their target folder.
        mCurrentFolderId = folderId;
        // In move mode the selection must survive navigation, so clearing is skipped and the menu
        // keeps its move-done state.
        if (!bSetMove) {
            mObjsChecked.clear();
            checkMenuButton();
        }

        // An indeterminate progress dialog covers the list until either callback dismisses it.
        final ProgressDialog progressDialog = ProgressDialog.show(
                SkyDriveSelector.this,
                "",
                SkyDriveSelector.this.getString(R.string.msg_common_server_checking),
                true);

        // The listing path is the folder id, or HOME_FOLDER, followed by "/files".
        mClient.getAsync(folderId + "/files", new LiveOperationListener() {
            @Override
            public void onError(final LiveOperationException exception, final LiveOperation operation) {
                progressDialog.dismiss();
                showToast(exception.getMessage());
            }

            @Override
            public void onComplete(final LiveOperation operation) {
                progressDialog.dismiss();
                JSONObject result = operation.getResult();
                // The response can carry an "error" object with a code and a message. It is shown
                // as "code: message", and the list is left untouched.
                if (result.has("error")) {
                    JSONObject error = result.optJSONObject("error");
                    String message = error.optString("message");
                    String code = error.optString("code");
                    showToast(code + ": " + message);
                } else {
                    // The adapter's own list is cleared and refilled in place, with
                    // SkyDriveObject.create building one typed entry for each element of "data".
                    // checkParentFolder then updates the header before the refresh.
                    ArrayList<SkyDriveObject> skyDriveObjs = mAdapter.getSkyDriveObjs();
                    skyDriveObjs.clear();
                    JSONArray data = result.optJSONArray("data");
                    for (int i = 0; i < data.length(); i++) {
                        SkyDriveObject skyDriveObj
                            = SkyDriveObject.create(data.optJSONObject(i));
                        skyDriveObjs.add(skyDriveObj);
                    }
                    checkParentFolder();
                    mAdapter.notifyDataSetChanged();
                }
            }
        });
    }

    /**
     * Long toast used for server, download and player errors.
     */
    private void showToast(final String message) {
        Toast.makeText(SkyDriveSelector.this, message, Toast.LENGTH_LONG).show();
    }

    /**
     * Shows a photo at a size bounded by the screen: the full source is downloaded asynchronously,
     * then decoded off the UI thread.
     */
    private class ViewPhotoDialog extends Dialog {
        private final SkyDrivePhoto mPhoto;

        public ViewPhotoDialog(final Context context, final SkyDrivePhoto photo) {
            super(context);
            assert photo != null;
            mPhoto = photo;
        }

        @Override
        protected void onCreate(final Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setTitle(mPhoto.getName());
            final ImageView imgView = new ImageView(getContext());
            addContentView(imgView, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            mClient.downloadAsync(mPhoto.getSource(), new LiveDownloadOperationListener() {
                @Override
                public void onDownloadProgress(final int totalBytes, final int bytesRemaining, final LiveDownloadOperation operation) {
                }

                @Override
                public void onDownloadFailed(final LiveOperationException exception, final LiveDownloadOperation operation) {
                    showToast(exception.getMessage());
                }

                @Override
                public void onDownloadCompleted(final LiveDownloadOperation operation) {
                    new AsyncTask<LiveDownloadOperation, Long, Bitmap>() {
                        @Override
                        protected Bitmap doInBackground(final LiveDownloadOperation... params) {
                            // The sample size is picked from the photo's reported width and
                            // height, not from the stream itself.
                            return extractScaledBitmap(mPhoto, params[0].getStream());
                        }

                        @Override
                        protected void onPostExecute(final Bitmap result) {
                            imgView.setImageBitmap(result);
                        }
                    }.execute(operation);
                }
            });
        }
    }

    /**
     * Returns the image decoded at a power-of-two sample size, so its larger side fits the larger
     * display side. The exponent is ceil(log(limit/side) / log 0.5). Example: a 1920x1080 display
     * and a 4000x3000 photo give 1920/4000 = 0.48, a log ratio of about 1.06, a ceiling of 2, so
     * inSampleSize is 4 and the bitmap is 1000x750. A photo within the limit keeps scale 1.
     */
    private Bitmap extractScaledBitmap(final SkyDrivePhoto photo, final InputStream imageStream) {
        Display display = getWindowManager().getDefaultDisplay();
        final int IMAGE_MAX_SIZE = Math.max(display.getWidth(), display.getHeight());
        int scale = 1;
        if (photo.getHeight() > IMAGE_MAX_SIZE || photo.getWidth() > IMAGE_MAX_SIZE) {
            scale = (int) Math.pow(2, (int) Math.ceil(Math.log(IMAGE_MAX_SIZE /
                    (double) Math.max(photo.getHeight(), photo.getWidth())) / Math.log(0.5)));
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        // inPurgeable lets the decoded pixels be purged under memory pressure on platform versions
        // that honour it.
        options.inPurgeable = true;
        options.inSampleSize = scale;

        return BitmapFactory.decodeStream(imageStream, null, options);
    }

    /**
     * Streams the video straight from its source URI with media controls; playback begins when the
     * dialog starts.
     */
    private class PlayVideoDialog extends Dialog {
        private VideoView mVideoHolder;
        private final SkyDriveVideo mVideo;

        public PlayVideoDialog(final Context context, final SkyDriveVideo video) {
            super(context);
            assert video != null;
            mVideo = video;
        }

        @Override
        protected void onCreate(final Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setTitle(mVideo.getName());
            mVideoHolder = new VideoView(getContext());
            mVideoHolder.setMediaController(new MediaController(getContext()));
            mVideoHolder.setVideoURI(Uri.parse(mVideo.getSource()));
            addContentView(mVideoHolder, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
        }

        @Override
        protected void onStart() {
            super.onStart();
            mVideoHolder.start();
        }
    }

    /**
     * Streams audio from its source URL and reports buffering, playing and finished in a single
     * text line.
     */
    private class PlayAudioDialog extends Dialog {
        private MediaPlayer mPlayer;
        private final SkyDriveAudio mAudio;
        private TextView mPlayerStatus;

        public PlayAudioDialog(final Context context, final SkyDriveAudio audio) {
            super(context);
            assert audio != null;
            mAudio = audio;
            mPlayer = new MediaPlayer();
        }

        @Override
        protected void onCreate(final Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setTitle(mAudio.getName());
            mPlayerStatus = new TextView(getContext());
            mPlayerStatus.setText("Buffering...");
            addContentView(mPlayerStatus, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));

            // The listeners are attached before prepareAsync, so the prepared and completion
            // callbacks are in place when the player reaches those states.
            mPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(final MediaPlayer mp) {
                    mPlayerStatus.setText("Playing...");
                    mPlayer.start();
                }
            });
            mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(final MediaPlayer mp) {
                    mPlayerStatus.setText("Finished playing.");
                }
            });

            try {
                mPlayer.setDataSource(mAudio.getSource());
                mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                // Preparation is asynchronous and playback starts in onPrepared, so buffering does
                // not block the dialog.
                mPlayer.prepareAsync();
            } catch (IllegalArgumentException e) {
                // Any setup failure is shown as a toast, and the status text stays at buffering.
                showToast(e.getMessage());
            } catch (IllegalStateException e) {
                showToast(e.getMessage());
            } catch (IOException e) {
                showToast(e.getMessage());
            }
        }

        @Override
        protected void onStop() {
            super.onStop();
            // Stopping the dialog stops and releases the player, and the field is then nulled.
            mPlayer.stop();
            mPlayer.release();
            mPlayer = null;
        }
    }

    /**
     * Backs the list with the entries of the current folder. loadFolder and the delete command
     * change the list returned by getSkyDriveObjs directly, then call notifyDataSetChanged.
     */
    private class SkyDriveListAdapter extends BaseAdapter {
        private final LayoutInflater mInflater;
        private final ArrayList<SkyDriveObject> mSkyDriveObjs;
        /**
         * Row being built in the current getView call, shared with the visitor's helper methods.
         */
        private View mView;

        public SkyDriveListAdapter(final Context context) {
            mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            mSkyDriveObjs = new ArrayList<>();
        }

        public ArrayList<SkyDriveObject> getSkyDriveObjs() {
            return mSkyDriveObjs;
        }

        @Override
        public int getCount() {
            return mSkyDriveObjs.size();
        }

        @Override
        public SkyDriveObject getItem(final int position) {
            return mSkyDriveObjs.get(position);
        }

        @Override
        public long getItemId(final int position) {
            return position;
        }

        @Override
        public View getView(final int position, final View convertView, final android.view.ViewGroup parent) {
            // A recycled row is reused as it is. Each visit inflates a row only when there is
            // none, then overwrites the icon, name, description and checkbox, so nothing from the
            // previous entry remains.
            SkyDriveObject skyDriveObj = getItem(position);
            mView = convertView == null ? null : convertView;
            skyDriveObj.accept(new SkyDriveObject.Visitor() {
                @Override
                public void visit(final SkyDriveVideo video) {
                    if (mView == null) {
                        mView = inflateNewSkyDriveListItem();
                    }
                    setIcon(R.drawable.ftype_avi);
                    setName(video);
                    setDescription(video);
                    setCheck(video, true);
                }

                @Override
                public void visit(final SkyDriveFile file) {
                    if (mView == null) {
                        mView = inflateNewSkyDriveListItem();
                    }
                    setIcon(AndroidTools.getFileExtentionIcon(file.getName(), 0));
                    setName(file);
                    setDescription(file);
                    setCheck(file, true);
                }

                @Override
                public void visit(SkyDriveNotebook notebook) {
                    if (mView == null) {
                        mView = inflateNewSkyDriveListItem();
                    }
                    setIcon(AndroidTools.getFileExtentionIcon(notebook.getName(), 0));
                    setName(notebook);
                    setDescription(notebook);
                    setCheck(notebook, true);
                }

                @Override
                public void visit(final SkyDriveFolder folder) {
                    if (mView == null) {
                        mView = inflateNewSkyDriveListItem();
                    }
                    setIcon(R.drawable.ftype_dir);
                    setName(folder);
                    setDescription(folder);
                    setCheck(folder, true);
                }

                @Override
                public void visit(final SkyDrivePhoto photo) {
                    if (mView == null) {
                        mView = inflateNewSkyDriveListItem();
                    }
                    setIcon(R.drawable.ftype_img);
                    setName(photo);
                    setDescription(photo);
                    setCheck(photo, true);
                  
                    // Prefers the "thumbnail" image and falls back to "small"; when neither exists
                    // the generic icon stays.
                    String thumbnailSource = null;
                    String smallSource = null;
                    for (final SkyDrivePhoto.Image image : photo.getImages()) {
                        if (image.getType().equals("small")) {
                            smallSource = image.getSource();
                        } else if (image.getType().equals("thumbnail")) {
                            thumbnailSource = image.getSource();
                        }
                    }
                    final String source = thumbnailSource != null ? thumbnailSource
                            : smallSource != null ? smallSource : null;
                    if (source != null) {
                        // The row view as it is at request time is captured, and the decoded
                        // bitmap is set on that view while it still shows this photo.
                        final View v = mView;
                        v.setTag(R.id.thumbnail, photo);
                        new AsyncTask<String, Long, Bitmap>() {
                            @Override
                            protected Bitmap doInBackground(String... params) {
                                Bitmap bitmap = null;
                                try {
                                    // The download is synchronous here because this already runs
                                    // on a background thread. Any failure leaves the bitmap null,
                                    // and the row then keeps the generic icon.
                                    LiveDownloadOperation operation = mClient.download(params[0]);
                                    BitmapFactory.Options options = new BitmapFactory.Options();
                                    options.inPurgeable = true;
                                    InputStream stream = operation.getStream();
                                    try {
                                        bitmap = BitmapFactory.decodeStream(stream, null, options);
                                    } finally {
                                        stream.close();
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                return bitmap;
                            }
                            @Override
                            protected void onPostExecute(final Bitmap result) {
                                if (result == null || v.getTag(R.id.thumbnail) != photo) {
                                    return;
                                }
                                ImageView imgView = (ImageView)v.findViewById(R.id.thumbnail);
                                imgView.setImageBitmap(result);
                            }
                        }.execute(source);
                    }
                }

                @Override
                public void visit(final SkyDriveAlbum album) {
                    if (mView == null) {
                        mView = inflateNewSkyDriveListItem();
                    }
                    setIcon(R.drawable.ftype_dir);
                    setName(album);
                    setDescription(album);
                    setCheck(album, true);
                }

                @Override
                public void visit(final SkyDriveAudio audio) {
                    if (mView == null) {
                        mView = inflateNewSkyDriveListItem();
                    }
                    setIcon(R.drawable.ftype_mp3);
                    setName(audio);
                    setDescription(audio);
                    setCheck(audio, true);
                }

                private View inflateNewSkyDriveListItem() {
                    return mInflater.inflate(R.layout.cloud_list_item, parent, false);
                }

                private void setIcon(final int iconResId) {
                    // Clearing the row's thumbnail tag makes any pending thumbnail load started
                    // for a previous entry on this recycled row skip its bitmap.
                    mView.setTag(R.id.thumbnail, null);
                    CheckImageView img = (CheckImageView) mView.findViewById(R.id.thumbnail);
                    img.setImageResource(iconResId);
                    img.setSelectable(false);
                }

                private void setName(final SkyDriveObject skyDriveObj) {
                    TextView tv = (TextView) mView.findViewById(R.id.mainText);
                    tv.setText(skyDriveObj.getName());
                }

                private void setDescription(final SkyDriveObject skyDriveObj) {
                    TextView tv = (TextView) mView.findViewById(R.id.subText);
                    // Folders and albums show their type. Other entries show the "size" field
                    // formatted, which reads as 0 when the field is absent.
                    if (skyDriveObj instanceof SkyDriveAlbum || skyDriveObj instanceof SkyDriveFolder) {
                        tv.setText(skyDriveObj.getType());
                    } else {
                        tv.setText(AndroidTools.getFileSizeDisplayed(skyDriveObj.toJson().optLong("size")));
                    }
                }

                private void setCheck(final SkyDriveObject skyDriveObj, final boolean bShow) {
                    CheckBox cb = (CheckBox) mView.findViewById(R.id.CheckBox01);
                    if (bShow) {
                        cb.setVisibility(View.VISIBLE);
                    } else {
                        cb.setVisibility(View.INVISIBLE);
                    }

                    // Checkbox state is taken from the selection map on every bind, so recycled
                    // rows never keep a stale tick.
                    if (mObjsChecked.containsKey(skyDriveObj.getId())) {
                        cb.setChecked(true);
                    } else {
                        cb.setChecked(false);
                    }
                    cb.setTag(skyDriveObj);
                    // The tag and the listener let onClick map a tap back to this entry.
                    cb.setOnClickListener(SkyDriveSelector.this);
                }
            });

            // Applied after the visitor, so the copy-direct mode hides the checkbox on every row
            // whatever the entry's type.
            if (_execMode == EXEC_SKYDRIVE_SELECTOR_COPY_DIRECT) {
                CheckBox cb = (CheckBox) mView.findViewById(R.id.CheckBox01);
                cb.setVisibility(View.INVISIBLE);
            }

            return mView;
        }
    }

    /**
     * Runs one blocking Live Connect command per execute on a background thread behind a spinner,
     * then applies the result on the UI thread. The first parameter picks the command, and new
     * folder also takes the name as the second. Errors are collected in _resultErrorMsg and shown
     * by onPostExecute before the command's follow-up on the UI.
     */
    class SkyDriveNetWorker extends AsyncTask<String, Void, Integer> {
        /**
         * Command codes matched with equals in both doInBackground and onPostExecute.
         */
        public static final String CMD_LOADFOLDER	= "_1";
        public static final String CMD_NEWFOLDER	= "_3";
        public static final String CMD_MOVEFILE		= "_6";
        public static final String CMD_DELETEFILE	= "_5";
        public static final String CMD_GETSHARELINK = "_2";
        public static final String CMD_SAVEFILE     = "_7";
        public static final String CMD_COPYFILE     = "_8";

        private ProgressDialog _progressDlg;
        private ArrayList<FileItem> mResultItems = null;
        private String _command;
        private String _resultErrorMsg = null;
        /**
         * Entries whose delete returned normally; onPostExecute removes exactly these from the
         * list.
         */
        private ArrayList<SkyDriveObject> mDeletedObjs = new ArrayList<>();

        public SkyDriveNetWorker() {
        }

        @Override
        protected void onPreExecute() {
            this._progressDlg = new ProgressDialog(SkyDriveSelector.this);
            this._progressDlg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            this._progressDlg.setMessage(SkyDriveSelector.this.getString(R.string.msg_common_server_checking));
            this._progressDlg.setIndeterminate(false);
            this._progressDlg.show();
            super.onPreExecute();
        }

        @Override
        protected Integer doInBackground(String... params) {
            // The command is stored so that onPostExecute can dispatch on it again.
            this._command = params[0];
            if (_command.equals(CMD_NEWFOLDER)) {
                try {
                    JSONObject body = new JSONObject();
                    body.put("name", params[1]);
                    // The new folder is created inside the folder being shown. Failures are
                    // reported, and the folder list is reloaded either way.
                    if (mCurrentFolderId.equals(HOME_FOLDER)) {
                        LiveOperation operation = mClient.post(HOME_FOLDER, body);
                    } else {
                        LiveOperation operation = mClient.post(mCurrentFolderId, body);
                    }
                } catch (Exception exception) {
                    _resultErrorMsg = netErrorText(exception);
                }
            } else if (_command.equals(CMD_MOVEFILE)) {
                // Every checked entry is moved in turn; a failure records its error, but the
                // remaining entries are still tried.
                Enumeration<SkyDriveObject> checkedObject = mObjsChecked.elements();
                String movedFolder = mCurrentFolderId;
                // The root is listed by the HOME_FOLDER path, but the move target is the root's
                // own id, fetched once and cached in mRootFolderId.
                if (mCurrentFolderId.equals(HOME_FOLDER)) {
                    if (mRootFolderId == null) {
                        try {
                            LiveOperation operation = mClient.get(HOME_FOLDER);
                            JSONObject result = operation.getResult();
                            mRootFolderId = result.optString("id");
                        } catch (Exception e) {
                            e.printStackTrace();
                            _resultErrorMsg = netErrorText(e);
                        }
                    }
                    movedFolder = mRootFolderId;
                }
                while (checkedObject.hasMoreElements()) {
                    final SkyDriveObject entry = checkedObject.nextElement();
                    try {
                        LiveOperation operation = mClient.move(entry.getId(), movedFolder);
                    } catch (Exception e) {
                        e.printStackTrace();
                        _resultErrorMsg = netErrorText(e);
                    }
                }
            } else if (_command.equals(CMD_GETSHARELINK)) {
                // One FileItem is built per checked entry with its name, size, file type, cloud
                // kind and id, and it receives the share link as its download URL.
                mResultItems = new ArrayList<>();
                Enumeration<SkyDriveObject> checkedObject = mObjsChecked.elements();
                while (checkedObject.hasMoreElements()) {
                    SkyDriveObject item = checkedObject.nextElement();
                    JSONObject jsonObj = item.toJson();
                    FileItem fitem = new FileItem(item.getName(), jsonObj.optLong("size"), 0L);
                    fitem.cType = FileItem.FICLOUDE_ONEDRIVE;
                    fitem.fType = AndroidTools.getFileType(item.getName());
                    fitem.cFileKey = item.getId();
                    try {
                        LiveOperation operation = mClient.get(item.getId() + "/shared_read_link");
                        JSONObject result = operation.getResult();
                        // replaceFirst takes a regular expression. Here it swaps only the first
                        // "redir" in the link for "download". If the request throws, the item is
                        // left out of the result and the error is shown.
                        fitem.downUrl = result.optString("link").replaceFirst("redir", "download");
                        mResultItems.add(fitem);
                    } catch (Exception e) {
                        e.printStackTrace();
                        _resultErrorMsg = netErrorText(e);
                    }
                }
            } else if (_command.equals(CMD_DELETEFILE)) {
                ArrayList<SkyDriveObject> lists = mDeletedObjs;
                Enumeration<SkyDriveObject> checkedObject = mObjsChecked.elements();
                while (checkedObject.hasMoreElements()) {
                    final SkyDriveObject entry = checkedObject.nextElement();
                    try {
                        LiveOperation operation = mClient.delete(entry.getId());
                        // An entry is marked to leave the displayed list only when delete returned
                        // without throwing. Entries whose delete failed stay listed.
                        lists.add(entry);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } else if (_command.equals(CMD_COPYFILE)) {
                // The files to copy come from the "_fileItems" list in the launching intent. Each
                // item's cFileKey is a hex string whose decoded bytes, turned into a String with
                // the platform default charset, form the source id.
                Intent intent = SkyDriveSelector.this.getIntent();
                final ArrayList<FileItem> arrayFileItem
                        = intent.getParcelableArrayListExtra("_fileItems");

                String errorMsg = null;
                String movedFolder = mCurrentFolderId;
                if (mCurrentFolderId.equals(HOME_FOLDER)) {
                    if (mRootFolderId == null) {
                        try {
                            LiveOperation operation = mClient.get(HOME_FOLDER);
                            JSONObject result = operation.getResult();
                            mRootFolderId = result.optString("id");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    movedFolder = mRootFolderId;
                }

                // Copying stops at the first failure, so later items are not attempted. The error
                // text uses the operation's message when the exception is a
                // LiveOperationException, and the generic unprepared message otherwise.
                int i = 0;
                while (i < arrayFileItem.size()) {
                    try {
                        FileItem fitem = arrayFileItem.get(i);
                        String fileKey = new String(ByteUtils.toBytesFromHexString(fitem.cFileKey));
                        LiveOperation operation = mClient.copy(movedFolder, fileKey);
                        operation.getRawResult();
                    } catch (Exception e) {
                        e.printStackTrace();

                        if (e instanceof LiveOperationException) {
                            LiveOperationException opE = (LiveOperationException)e;
                            errorMsg = opE.getMessage();
                        }

                        if (errorMsg != null) {
                            errorMsg = SkyDriveSelector.this.getApplicationContext()
                                    .getString(R.string.lb_err_net, errorMsg);
                        } else {
                            errorMsg = SkyDriveSelector.this.getApplicationContext()
                                    .getString(R.string.msg_error_unprepared);
                        }

                        break;
                    }
                    i += 1;
                }
                // A failure returns early with only its message set. On success the saved message
                // is routed through _resultErrorMsg, so the same dialog reports success.
                if (errorMsg != null) {
                    this._resultErrorMsg = errorMsg;
                    return 99999;
                }

                this._resultErrorMsg = SkyDriveSelector.this.getApplicationContext()
                        .getString(R.string.msg_common_save);
            }

            return 0;
        }

        @Override
        protected void onPostExecute(final Integer val) {
            // Any exception from dismissing is caught and printed, so the result handling below
            // still runs.
            try {
                if (_progressDlg != null && _progressDlg.isShowing()) {
                    _progressDlg.dismiss();
                }
                _progressDlg = null;
            } catch (Exception e) {
                e.printStackTrace();
            }

            // The message is shown once and then cleared.
            if (_resultErrorMsg != null) {
                AndroidTools.showCustomDialog(SkyDriveSelector.this,
                        9001, _resultErrorMsg);
                this._resultErrorMsg = null;
            }

            if (_command.equals(CMD_NEWFOLDER)) {
                loadFolder(mCurrentFolderId);
            } else if (_command.equals(CMD_MOVEFILE)) {
                // After a move, move mode ends and the selection is cleared before the target
                // folder reloads.
                bSetMove = false;
                mObjsChecked.clear();
                loadFolder(mCurrentFolderId);
            } else if (_command.equals(CMD_GETSHARELINK) && mResultItems.size() == mObjsChecked.size()) {
                Intent data = new Intent();
                data.putExtra("_cloudFileItem", mResultItems);
                SkyDriveSelector.this.setResult(RESULT_OK, data);
                SkyDriveSelector.this.finish();
            } else if (_command.equals(CMD_DELETEFILE)) {
                // Deleted entries are pruned from the list without a reload; checkParentFolder
                // then refreshes the header and the quota.
                mAdapter.getSkyDriveObjs().removeAll(mDeletedObjs);
                mObjsChecked.clear();
                mAdapter.notifyDataSetChanged();
                checkParentFolder();
            } else if (_command.equals(CMD_COPYFILE)) {
                mAdapter.notifyDataSetChanged();
            }
        }

        @Override
        protected void onCancelled() {
            // On cancel only the spinner is cleaned up; none of the command follow-ups run.
            if (_progressDlg != null && _progressDlg.isShowing()) {
                _progressDlg.dismiss();
            }
            _progressDlg = null;

            super.onCancelled();
        }

        /**
         * Formats the exception message into the network-error string, or uses the generic
         * unprepared message when the exception has no message.
         */
        private String netErrorText(final Exception e) {
            if (e.getMessage() != null) {
                return SkyDriveSelector.this.getString(R.string.lb_err_net, e.getMessage());
            }
            return SkyDriveSelector.this.getString(R.string.msg_error_unprepared);
        }
    }

    @Override
    public void preExecute(int cmdType, Intent data) {
    }

    @Override
    public boolean processResponse(int cmdType, String _command, String outmode, Map _resParam) {
        return false;
    }

    @Override
    public boolean updateUI(int cmdType, Intent data) {
        // For CMDTYPE_SFILE results, a retcode of 0, which is also the default when the extra is
        // absent, reloads the current folder. Any other code shows the "message" extra if one is
        // present. Every call returns true.
        if (cmdType == CMDTYPE_SFILE) {
            if (data != null) {
                int retcode = data.getIntExtra("retcode", 0);
                if (retcode == 0) {
                    loadFolder(mCurrentFolderId);
                } else {
                    String message = data.getStringExtra("message");
                    if (message != null) {
                        showToast(message);
                    }
                }
            }
        }
        return true;
    }

    /**
     * Loads an AdMob request only while that view is not shown; it is called at creation and on
     * every banner notice.
     */
    public void requestAdView() {
        if (adMob != null && !adMob.isShown()) {
            adMob.loadAd(NMConfiguration.ADMOB_REQUEST);
        }
    }

    /**
     * Registers this activity for banner notices, wires both banner click targets, and shows
     * today's banner in the variant for the current orientation. The close button starts hidden.
     */
    private void initBannerConf() {
        BannerManager.getInstance(this).setBannerListener(this);

        Button btnBClose = (Button)findViewById(R.id.btnBClose);
        btnBClose.setOnClickListener(_bannerClick);
        btnBClose.setVisibility(View.GONE);

        ImageView ivBanner = (ImageView)findViewById(R.id.ivBanner);
        ivBanner.setOnClickListener(_bannerClick);

        BannerItem bi = BannerManager.getInstance(this).getTodayBanner();
        if (bi != null) {
            ivBanner.setTag(bi);

            DisplayMetrics displaymetrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);

            int heightPixels = displaymetrics.heightPixels;
            int widthPixels = displaymetrics.widthPixels;

            Configuration mConfig = getResources().getConfiguration();
            // Portrait uses the _h bitmap and landscape the _w one; any other orientation leaves
            // the image unset.
            if (mConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
                ivBanner.setImageBitmap(bi.getPhotoBitmap_h(this));
            } else if (mConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                ivBanner.setImageBitmap(bi.getPhotoBitmap_w(this));
            }
        }
    }

    /**
     * The close button hides the whole floating banner. The image opens the banner's link in a
     * viewer when it carries a BannerItem tag.
     */
    View.OnClickListener _bannerClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v instanceof Button) {
                findViewById(R.id.layout_fbanner).setVisibility(View.INVISIBLE);
            } else if (v.getTag() != null && v.getTag() instanceof BannerItem) {
                BannerItem bi = (BannerItem)v.getTag();
                Intent i = new Intent(Intent.ACTION_VIEW);
                Uri u = Uri.parse(bi.getLink());
                i.setData(u);
                startActivity(i);
            }
        }
    };

    /*******************************************************************************
     * #. Name : notify
     * #. Function
     *    notify banner info
     *
     * #. Argument
     *    notiType : notification type
     *    notiFileTransRate : transfer rate
     *******************************************************************************/
    private int     _BNnotiType;
    /**
     * Values of the last notice, written and read on the handler's thread.
     */
    private long    _BNnotiOwner;
    private String  _BNnotiInfo;
    private int     _BNnotiFileTransRate;

    /**
     * notiType is a bit mask. Bit 1 drives the first transfer row and bit 2 the second, so a value
     * of 3 updates both rows with the same text and rate.
     */
    @Override
    public void notify(final int notiType, final long owner, final String notiInfo, final int notiFileTransRate) {
        // Each notice posts its own values, which are stored and shown on the handler's thread.
        handlerBanner.post(new Runnable() {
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
     * A Handler built without a looper argument binds to the thread that constructs the activity,
     * and the posted notices and cancels run there.
     */
    Handler    handlerBanner = new Handler();
    /**
     * Shows the floating banner and refreshes the ad. For each channel bit it hides the status
     * icon, sets the text and progress, and shows the row. A rate of 0 also resets the bar's max
     * to 100; other rates are applied against the max the bar already has.
     */
    private Runnable bannerNotifyRun = new Runnable() {
        @Override
        public void run() {
            ViewGroup bnVG = (ViewGroup)findViewById(R.id.layout_fbanner);
            if (bnVG != null) {
                bnVG.setVisibility(View.VISIBLE);
                SkyDriveSelector.this.requestAdView();
                ViewGroup vgFCH1 = (ViewGroup)findViewById(R.id.ll_filetrans_ch1);
                ViewGroup vgFCH2 = (ViewGroup)findViewById(R.id.ll_filetrans_ch2);
                if ((_BNnotiType & 1) > 0) {
                    ImageView ivIcon = (ImageView)findViewById(R.id.status_icon_ch1);
                    ivIcon.setVisibility(View.GONE);
                    TextView tvInfo = (TextView)bnVG.findViewById(R.id.status_text_ch1);
                    tvInfo.setText(_BNnotiInfo);
                    ProgressBar pbar = (ProgressBar)bnVG.findViewById(R.id.status_progress_ch1);
                    if (_BNnotiFileTransRate == 0)
                        pbar.setMax(100);
                    pbar.setProgress(_BNnotiFileTransRate);
                    vgFCH1.setVisibility(View.VISIBLE);
                }
                if ((_BNnotiType & 2) > 0) {
                    ImageView ivIcon = (ImageView)findViewById(R.id.status_icon_ch2);
                    ivIcon.setVisibility(View.GONE);
                    TextView tvInfo = (TextView)bnVG.findViewById(R.id.status_text_ch2);
                    tvInfo.setText(_BNnotiInfo);
                    ProgressBar pbar = (ProgressBar)bnVG.findViewById(R.id.status_progress_ch2);
                    if (_BNnotiFileTransRate == 0)
                        pbar.setMax(100);
                    pbar.setProgress(_BNnotiFileTransRate);
                    vgFCH2.setVisibility(View.VISIBLE);
                }
                findViewById(R.id.layout_banner).setVisibility(View.VISIBLE);
            }
        }
    };

    /**
     * Hides the transfer row for each bit in notiType, and the close button, on the handler's
     * thread; the banner area itself stays visible.
     */
    @Override
    public void cancel(final int notiType) {
        handlerBanner.post(new Runnable() {
            @Override
            public void run() {
                if ((notiType & 1) > 0) {
                    ViewGroup bnVG = (ViewGroup)findViewById(R.id.ll_filetrans_ch1);
                    bnVG.setVisibility(View.GONE);
                    findViewById(R.id.btnBClose).setVisibility(View.GONE);
                }
                if ((notiType & 2) > 0) {
                    ViewGroup bnVG = (ViewGroup)findViewById(R.id.ll_filetrans_ch2);
                    bnVG.setVisibility(View.GONE);
                    findViewById(R.id.btnBClose).setVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * Swaps the banner image for the new orientation only while the floating banner is visible.
     * When no BannerItem is stored on the image, the bundled default artwork for that orientation
     * is used.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        ViewGroup bnVG = (ViewGroup)findViewById(R.id.layout_fbanner);
        if (bnVG != null && bnVG.getVisibility() == View.VISIBLE) {
            ImageView ivBanner = (ImageView)findViewById(R.id.ivBanner);
            BannerItem bi = null;
            if (ivBanner.getTag() != null) {
                bi = (BannerItem) ivBanner.getTag();
            }
            if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
                if (bi != null)
                    ivBanner.setImageBitmap(bi.getPhotoBitmap_h(this));
                else
                    ivBanner.setImageResource(R.drawable.banner_h);
            } else if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                if (bi != null)
                    ivBanner.setImageBitmap(bi.getPhotoBitmap_w(this));
                else
                    ivBanner.setImageResource(R.drawable.banner_w);
            }
        }
    }
}

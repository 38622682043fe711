package com.melrenia.nearbig.board;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.target.Target;
import com.melrenia.app.controls.MultiTagsTextView;
import com.melrenia.app.controls.QuickSearchTextView;
import com.melrenia.nearbig.EzActivity;
import com.melrenia.nearbig.R;
import com.melrenia.nearbig.data.MoimSecKeysItem;
import com.melrenia.nearbig.listener.AsyncTaskerUIListener;
import com.melrenia.nearbig.listener.CustmDialogListener;
import com.melrenia.nearbig.moim.MoimTools;
import com.melrenia.nearbig.protocol.ProtocolTools;
import com.melrenia.nearbig.worker.DoBoardNetWorker;
import com.melrenia.util.ByteUtils;
import com.melrenia.util.ToolTip;
import com.leocardz.link.preview.library.TextCrawler;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import net.londatiga.android.ActionItem;
import net.londatiga.android.OnActionItemClickListener;
import net.londatiga.android.QuickAction;

public class BoardWriteActivity extends EzActivity implements AsyncTaskerUIListener, View.OnClickListener, OnActionItemClickListener, CustmDialogListener, MultiTagsTextView.URLTokenListener {
    private long _timerSet = 0L;

    private String _memo4sending = null;
    private String[] _gpsLocation = {"", "", ""};
    private int _useGPS = 0;

    private String _targetPks = null;

    private String _wifiTags = null;

    private HashMap<Integer, String> _contentsInfo = new HashMap<Integer, String>();
    private LinearLayout _llAttachesOther = null;
    private ArrayList<BWAttachData> _attachFiles = new ArrayList<BWAttachData>();

    private String _isSecret = "N";
    private long _targetMoimID = 0L;
    private MoimSecKeysItem _targetMoimSecKeysItem = null;

    private String _linkPreview;
    private Handler mHandler = new Handler();
    private QuickAction _pasteMenu = null;
    private CharSequence _pasteText = null;

    private QuickSearchTextView _edMemo;

    private boolean mHasPerformedLongPress;
    private CheckForLongPress mPendingCheckForLongPress;

    class CheckForLongPress implements Runnable {
        @Override
        public void run() {
            if (performLongClick()) mHasPerformedLongPress = true;
        }
    }

    /**
     * Reuses a single runnable, so removeLongPressCallback can always cancel the pending check.
     * The delay is shortened by delayOffset milliseconds already spent in the press.
     */
    private void postCheckForLongClick(int delayOffset) {
        mHasPerformedLongPress = false;
        if (mPendingCheckForLongPress == null) {
            mPendingCheckForLongPress = new CheckForLongPress();
        }
        mHandler.postDelayed(mPendingCheckForLongPress, ViewConfiguration.getLongPressTimeout() - delayOffset);
    }

    private void removeLongPressCallback() {
        if (mPendingCheckForLongPress != null) {
            mHandler.removeCallbacks(mPendingCheckForLongPress);
        }
    }

    /**
     * Always returns true, so a fired check marks the press as a long press. The paste menu is
     * built once and reused.
     */
    public boolean performLongClick() {
        if (_pasteMenu == null) {
            _pasteMenu = new QuickAction(BoardWriteActivity.this, 3, false);
            _pasteMenu.addActionItem(new ActionItem(90L, getString(R.string.lb_menu_paste), null));
            _pasteMenu.setOnActionItemClickListener(BoardWriteActivity.this);
        }

        _edMemo.requestFocus();
        // Posted to the edit text so it runs after requestFocus has taken effect.
        _edMemo.post(new Runnable() {
            @Override
            public void run() {
                // Fall back to an own paste menu when the edit text handles no long click
                if (!_edMemo.performLongClick()) {
                    _pasteText = null;
                    // Before API 11 only the text-only clipboard exists. Only the first clip item
                    // is read; a clip without text leaves _pasteText null, and no menu is shown.
                    if (Build.VERSION.SDK_INT >= 11) {
                        ClipboardManager c_manager = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                        if (c_manager.hasPrimaryClip()) {
                            ClipData clip = c_manager.getPrimaryClip();
                            _pasteText = clip.getItemAt(0).getText();
                        }
                    } else {
                        android.text.ClipboardManager c_manager = (android.text.ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                        if (c_manager.hasText()) _pasteText = c_manager.getText();
                    }
                    if (_pasteText != null) _pasteMenu.show(_edMemo, -1, -1);
                }
            }
        });
        return true;
    }

    @Override
    public void onURLTokenAdded(URL url) {
        // Only one preview exists at a time; URLs added while one is shown are ignored until it is
        // released.
        if ((url != null) && (linkpv_mainView == null)) {
            textCrawler.makePreview(_linkPreviewCallback, url.toString());
        }
    }

    /**
     * Clearing linkpv_mainView lets the next URL token build a new preview and makes
     * getLinkPreview return "".
     */
    private void releaseLinkPreview() {
        if (linkpv_mainView != null) {
            _llAttachesOther.removeView(linkpv_mainView);
            linkpv_mainView = null;
        }
    }

    private TextCrawler textCrawler;
    private String linkpv_Url;
    private String linkpv_Title;
    private String linkpv_Description;
    private String linkpv_ImgUrl;
    private boolean linkpv_noThumb;
    private int linkpv_currentItem = 0;
    private String[] _firstImgInfo = null;
    private EditText linkpv_edTitle;
    private EditText linkpv_edDescription;
    private int linkPreview_imgW = 0;
    private int linkPreview_imgH = 0;

    /**
     * Loads asynchronously and skips the disk cache. The stored width and height change only when
     * a load succeeds; an error image keeps the previous sizes. linkpv_ImgUrl is updated at once,
     * before the load ends.
     */
    private void changeImage(final Button previousButton, final Button forwardButton, int newCurrent, final List<String> imgArr, final TextView who_text, final ImageView image_post_set, final String imgUrl, int prevState) {
        linkpv_ImgUrl = imgUrl;
        Glide.with(this)
              .load(imgUrl)
              .override(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL)
              .centerCrop()
              .fitCenter()
              .error(R.drawable.image_error)
              .diskCacheStrategy(DiskCacheStrategy.NONE)
              .into(new SimpleTarget<GlideDrawable>() {
                        @Override
                        public void onResourceReady(GlideDrawable resource, GlideAnimation glideAnimation) {
                            linkPreview_imgW = resource.getIntrinsicWidth();
                            linkPreview_imgH = resource.getIntrinsicHeight();

                            image_post_set.setImageDrawable(resource);
                        }
                    });

        linkpv_currentItem = newCurrent;
        // The first image disables "previous" and the last disables "forward"; a single image
        // disables both.
        if (newCurrent == 0) {
            previousButton.setEnabled(false);
        } else {
            previousButton.setEnabled(true);
        }
        if (newCurrent == (imgArr.size() - 1)) {
            forwardButton.setEnabled(false);
        } else {
            forwardButton.setEnabled(true);
        }

        // The counter is 1-based: index 2 of 5 images shows "3 / 5". A null who_text skips it.
        if (who_text != null) who_text.setText((newCurrent+1) + " / " + imgArr.size());
    }

    /**
     * Width 0 lets the weight size the info block: weight 2 next to the image, 3 when the image is
     * gone.
     */
    private void showHideImage(View image, View info, boolean show) {
        if (show) {
            image.setVisibility(View.VISIBLE);

            info.setPadding(5, 5, 5, 5);
            info.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 2));
        } else {
            image.setVisibility(View.GONE);

            info.setPadding(5, 5, 5, 5);
            info.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 3));
        }
    }

    private void hideSoftKeyboard() {
        hideSoftKeyboard(_edMemo);
        // The preview edit fields are null until a preview has been built.
        if (linkpv_edTitle != null) hideSoftKeyboard(linkpv_edTitle);
        if (linkpv_edDescription != null) hideSoftKeyboard(linkpv_edDescription);
    }

    private void hideSoftKeyboard(final EditText et) {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(et.getWindowToken(), 0);
    }

    private View linkpv_mainView = null;
    /**
     * Builds the link-preview field as "0;url;image;title;description;width;height%", with every
     * text part hex-encoded so that a ';' or '%' in the text cannot break the fields. It returns
     * "" when no preview is attached. With the thumbnail closed, the image part stays empty, as in
     * "0;<url>;;<title>;<desc>;w;h%".
     */
    private String getLinkPreview() {
        String info = "";
        // Fields still open for editing win over the stored title and description, so text typed
        // without pressing Enter is still sent.
        if (linkpv_mainView != null) {
            if (linkpv_edTitle.getVisibility() == View.VISIBLE)
                linkpv_Title = TextCrawler.extendedTrim(linkpv_edTitle.getText().toString());
            if (linkpv_edDescription.getVisibility() == View.VISIBLE)
                linkpv_Description = TextCrawler.extendedTrim(linkpv_edDescription.getText().toString());
            info = "0;"+ ByteUtils.toHexString(linkpv_Url.getBytes());
            info += ";";
            if (!linkpv_noThumb && (linkpv_ImgUrl != null) && (linkpv_ImgUrl.length() > 0)) info += ByteUtils.toHexString(linkpv_ImgUrl.getBytes());
            info += ";"+ ByteUtils.toHexString(linkpv_Title.getBytes()) + ";"+ ByteUtils.toHexString(linkpv_Description.getBytes());
            info += ";" + linkPreview_imgW +";" + linkPreview_imgH +"%";
        }

        return info;
    }

    private void addLinkPreview(LinearLayout wrapper, String sourceUrl, final List<String> images, String title, String description) {
        linkpv_Title = title;
        linkpv_Description = description;
        linkpv_Url = sourceUrl;

        LayoutInflater inflater = getLayoutInflater();
        // Passing the wrapper as root attaches the layout to it and returns the wrapper, so the
        // lookups below search the whole wrapper.
        View v = inflater.inflate(R.layout.link_preview_content, wrapper);
        final LinearLayout info = (LinearLayout) v.findViewById(R.id.info_wrap);
        LinearLayout title_wrap = (LinearLayout) info.findViewById(R.id.title_wrap);
        final ViewGroup thumbnail_options = (ViewGroup) v.findViewById(R.id.thumbnail_options);
        LinearLayout thumbnail_navi = (LinearLayout) v.findViewById(R.id.thumbnail_navi);
        TextView thumb_close = (TextView) thumbnail_options.findViewById(R.id.thumb_close);
        final ImageView image_post_set = (ImageView) v.findViewById(R.id.image_post_set);
        TextView title_close = (TextView) title_wrap.findViewById(R.id.close);
        final TextView titleTextView = (TextView) title_wrap.findViewById(R.id.title);
        linkpv_edTitle = (EditText) title_wrap.findViewById(R.id.input_title);
        TextView urlTextView = (TextView) v.findViewById(R.id.url);
        final TextView descriptionTextView = (TextView) v.findViewById(R.id.description);
        linkpv_edDescription = (EditText) v.findViewById(R.id.input_description);
        final Button prev = (Button) thumbnail_options.findViewById(R.id.post_previous);
        final Button next = (Button) thumbnail_options.findViewById(R.id.post_forward);

        titleTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                titleTextView.setVisibility(View.GONE);
                linkpv_edTitle.setText(TextCrawler.extendedTrim(titleTextView.getText().toString()));
                linkpv_edTitle.setVisibility(View.VISIBLE);
            }
        });
        linkpv_edTitle.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only an Enter key event commits the edit; IME actions arrive with a null event
                // and leave the field open. Returning false keeps the default handling.
                if (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                    linkpv_edTitle.setVisibility(View.GONE);
                    linkpv_Title = TextCrawler.extendedTrim(linkpv_edTitle.getText().toString());
                    titleTextView.setText(linkpv_Title);
                    titleTextView.setVisibility(View.VISIBLE);
                    hideSoftKeyboard();
                }
                return false;
            }
        });

        descriptionTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                descriptionTextView.setVisibility(View.GONE);
                linkpv_edDescription.setText(TextCrawler.extendedTrim(descriptionTextView.getText().toString()));
                linkpv_edDescription.setVisibility(View.VISIBLE);
            }
        });
        linkpv_edDescription.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                    linkpv_edDescription.setVisibility(View.GONE);
                    linkpv_Description = TextCrawler.extendedTrim(linkpv_edDescription.getText().toString());
                    descriptionTextView.setText(linkpv_Description);
                    descriptionTextView.setVisibility(View.VISIBLE);
                    hideSoftKeyboard();
                }
                return false;
            }
        });

        thumb_close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Once closed, the thumbnail stays left out of getLinkPreview for this preview.
                linkpv_noThumb = true;
                thumbnail_options.setVisibility(View.GONE);
                showHideImage(image_post_set, info, !linkpv_noThumb);
            }
        });

        title_close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                releaseLinkPreview();
            }
        });

        // The preview starts at the first image, so "previous" starts disabled.
        prev.setEnabled(false);
        prev.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The bounds checks keep a click on a stale button from stepping outside the image
                // list.
                if (linkpv_currentItem > 0) {
                    changeImage(prev, next, (linkpv_currentItem - 1), images, null, image_post_set, images.get(linkpv_currentItem - 1), linkpv_currentItem);
                }
            }
        });
        next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (linkpv_currentItem < (images.size() - 1)) {
                    changeImage(prev, next, (linkpv_currentItem + 1), images, null, image_post_set, images.get(linkpv_currentItem + 1), linkpv_currentItem);
                }
            }
        });

        if (images.size() > 0) {
            thumbnail_options.setVisibility(View.VISIBLE);
            if (images.size() > 1) {
                thumbnail_navi.setVisibility(View.VISIBLE);
            } else {
                thumbnail_navi.setVisibility(View.GONE);
            }

            linkpv_ImgUrl = images.get(0);
            Glide.with(this)
                  .load(images.get(0))
                  .override(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL)
                  .centerCrop()
                  .fitCenter()
                  .error(R.drawable.image_error)
                  .diskCacheStrategy(DiskCacheStrategy.NONE)
                  .into(new SimpleTarget<GlideDrawable>() {
                            @Override
                            public void onResourceReady(GlideDrawable resource, GlideAnimation glideAnimation) {
                                linkPreview_imgW = resource.getIntrinsicWidth();
                                linkPreview_imgH = resource.getIntrinsicHeight();

                                image_post_set.setImageDrawable(resource);
                            }
                        });
        } else {
            thumbnail_options.setVisibility(View.GONE);
            showHideImage(image_post_set, info, false);
        }

        // The placeholders are only displayed; linkpv_Title and linkpv_Description keep the values
        // passed in.
        if (title == null || title.equals("")) title = getString(R.string.lb_mm_msg_title);
        if (description == null || description.equals("")) description = getString(R.string.lb_mm_msg_content);

        titleTextView.setText(title);
        urlTextView.setText(TextCrawler.cannonicalPage(sourceUrl));
        descriptionTextView.setText(description);
    }

    /**
     * _linkPreview must be non-null before this runs; it is read with length() below.
     */
    private void writeNewBoard() {
        // Cleared on every attempt, so a retry does not carry entries from an earlier one.
        _contentsInfo.clear();
        _firstImgInfo = null;
        if (_targetPks == null) _targetPks = ProtocolTools.getShareFileTargets(0, null, null);

        long targetMoimID = BoardTools.getTargetMoimID4TargetPks(this, _targetPks);
        // A secret group needs a stored key longer than one byte. Otherwise the post is dropped,
        // the secret state is reset to plain, and the right title-bar button is enabled again so
        // the user can retry.
        if ((targetMoimID > 0) && MoimTools.isSecertMoim(this, targetMoimID)) {
            _targetMoimSecKeysItem = MoimTools.getLastMoimSecretKeysItem(this, targetMoimID);
            if ((_targetMoimSecKeysItem == null) || (_targetMoimSecKeysItem.getSecretKey() == null) || (_targetMoimSecKeysItem.getSecretKey().length <= 1)) {
                _isSecret = "N";
                _targetMoimID = 0;
                _targetMoimSecKeysItem = null;

                showMessage(getString(R.string.msg_error_notexist_secretkey_save));
                View crmenu = findViewById(R.id.ctbar_btnright);
                if (crmenu != null) crmenu.setEnabled(true);
                return;
            } else {
                _isSecret = "Y";
                _targetMoimID = targetMoimID;
            }
        } else {
            _isSecret = "N";
            _targetMoimID = 0;
            _targetMoimSecKeysItem = null;
        }

        // With attachments, the uploader takes over and nothing is sent from this method.
        if (_attachFiles.size() > 0) {
            _boardAttachFileUploader _uploader = new _boardAttachFileUploader(this);
            _uploader.execute(new String[0]);
        } else {
            // A post with a link preview gets content type 31 with a fixed share message; any
            // other post gets type 0 with a cut of the memo.
            if (_linkPreview.length() > 0) {
                _contentsInfo.put(31, getString(R.string.msg_shareurl));
            } else {
                _contentsInfo.put(0, ToolTip.cut1(_memo4sending, 100, true));
            }
            String title = ToolTip.cut2(_memo4sending, 20);

            // Both branches must pass the same positional array; the worker reads the arguments by
            // index. From API 11 on, the thread-pool executor lets this task run beside other
            // AsyncTasks instead of queuing behind them.
            if (Build.VERSION.SDK_INT >= 11) {
                new DoBoardNetWorker(this, this, true, -1L).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                                                                         new String[]{Integer.toString(111), title, _memo4sending, Integer.toString(_useGPS),
                                                                         _gpsLocation[0], _gpsLocation[1], _gpsLocation[2],
                                                                         "", _targetPks, "", "", "", "", _linkPreview, String.valueOf(_timerSet), _wifiTags, _isSecret,
                                                                         (_targetMoimSecKeysItem != null) ? String.valueOf(_targetMoimSecKeysItem.getSecretKeyVer()) : "0",
                                                                         ByteUtils.toHexString((_targetMoimSecKeysItem != null) ? _targetMoimSecKeysItem.getSecretKey() : null)}
                                                                        );
            } else {
                new DoBoardNetWorker(this, this, true, -1L).execute(new String[]{Integer.toString(111), title, _memo4sending, Integer.toString(_useGPS),
                                                                   _gpsLocation[0], _gpsLocation[1], _gpsLocation[2],
                                                                   "", _targetPks, "", "", "", "", _linkPreview, String.valueOf(_timerSet), _wifiTags, _isSecret,
                                                                   (_targetMoimSecKeysItem != null) ? String.valueOf(_targetMoimSecKeysItem.getSecretKeyVer()) : "0",
                                                                   ByteUtils.toHexString((_targetMoimSecKeysItem != null) ? _targetMoimSecKeysItem.getSecretKey() : null)}
                                                                  );
            }
        }
    }
}

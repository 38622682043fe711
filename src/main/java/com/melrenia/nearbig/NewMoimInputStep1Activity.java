/*
 * Runs one of two screens, chosen by the "_execMode" intent extra: a text-message composer for a
 * list of members, or the sharing options of the moim passed in as "moimInfo". In message mode the
 * recipients come from a group id, a contacts group or a passed member list, and Send hands the
 * text to _SMSSender, which sends one SMS per recipient, records each in the sent box and closes
 * the screen. In moim mode a set of checkboxes shows and hides dependent rows, and Done turns
 * their state into paired change codes and values for one DoMoimNetWorker request. Results come
 * back through updateUI, which re-enables Done and may load a profile image that setImage also
 * saves to a temp file.
 */
package com.melrenia.nearbig;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.telephony.SmsManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.webkit.URLUtil;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.BitmapImageViewTarget;
import com.melrenia.nearbig.conf.NMConfiguration;
import com.melrenia.nearbig.data.BaseMember;
import com.melrenia.nearbig.data.BoardItem;
import com.melrenia.nearbig.db.MoimDBAdapter;
import com.melrenia.nearbig.manager.MoimDataManager;
import com.melrenia.nearbig.wifitag.WifiSelectTargetActivity;
import com.melrenia.nearbig.worker.DoMoimNetWorker;
import com.melrenia.util.AndroidTools;
import com.melrenia.util.AppPermissionUtil;
import com.melrenia.util.ByteUtils;
import com.melrenia.util.ContactUtils;
import com.melrenia.util.ToolTip;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;

/**
 * Implements ImageDownloaderSetter so setImage can receive downloaded bitmaps, and acts as the
 * click listener for the two optional add-recipient buttons in message mode.
 */
public class NewMoimInputStep1Activity extends NewMoimImplActivity implements OnClickListener, ImageDownloaderSetter {
    /**
     * Adapter over the recipients in _addrItems. It is created only in message mode, so in moim
     * mode it stays null.
     */
    private BaseMemberListAdapter mAdapter;
    /**
     * Recipient list. It starts GONE and is set to INVISIBLE when the delete listener removes the
     * last row.
     */
    private ListView mLvMembers;
    /**
     * Set by setImage to the file URI of the saved profile image.
     */
    private Uri mImageCaptureUri;
    private View mDlgViewInput;

    /**
     * Values of the "_execMode" extra. Any value other than EXCE_MODE_SENDSMS builds the moim
     * options screen.
     */
    public static int EXCE_MODE_NEWMOIM = 0;
    public static int EXCE_MODE_SENDSMS = 2;

    /**
     * Request code for the Wi-Fi picker. onActivityResult handles it whatever the result code,
     * while the member requests 1 and 2 are handled only on RESULT_OK.
     */
    private int REQUEST_WIFI_SELECT = 903;

    /**
     * Set by _SMSSender.onPreExecute and cleared after the dialog is dismissed. The Send button
     * treats a non-null value as a send already in progress and refuses to start another.
     */
    ProgressDialog _progressDlg = null;

    /**
     * Copied from the intent in onCreate; it defaults to EXCE_MODE_NEWMOIM when the extra is
     * absent.
     */
    private int _execMode = 0;

    private double _tempLatitude = 999;
    private double _tempLongitude = 999;
    private String _tempLocName = "";

    private int pendMoimStatus;

    /**
     * The message box and its byte counter are bound only in message mode. The watcher below reads
     * both.
     */
    private EditText _edMessage = null;
    private TextView _tvByteCount = null;

    /**
     * Keeps the message within 400 bytes in the KSC5601 charset and shows the current byte count.
     */
    private TextWatcher _editREvent =  new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // The count is recomputed from the whole text on every change, not from the changed
            // range. An encoding failure leaves the label as it was.
            if(_edMessage.isFocusable()) {
                try {
                    byte[] bytetext = _edMessage.getText().toString().getBytes("KSC5601"); // 원하는 캐릭터셋을 넣는다.
                    _tvByteCount.setText(String.valueOf(bytetext.length) + " byte");
                }catch(Exception e) {

                }
            }

        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            String s1 = s.toString();
            try {
                byte[] getbyte = s1.getBytes("KSC5601"); // 원하는 캐릭터셋을 넣는다.

                // Deleting from the Editable calls afterTextChanged again, so one character near
                // the end is removed per pass until the encoded text is 400 bytes or less. For
                // example, 201 Hangul syllables at two bytes each make 402 bytes; one pass removes
                // one of them, leaving 400. Exceptions are ignored.
                if(getbyte.length > 400) {
                    s.delete(s.length() - 2, s.length() - 1);
                }
            } catch (Exception e) {
            }

        }
    };


    @Override
    public void onCreate(Bundle savedInstanceState) {
        NMConfiguration conf = NMConfiguration.getInstance(this);
        
        // Screen mode 1 locks portrait, 2 locks landscape, and any other value follows the sensor.
        if(conf.getScreenMode() == 1){
        	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }else if (conf.getScreenMode() == 2) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}else{
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
		}  
    	
        // requestWindowFeature must run before setContentView, or Android throws. The theme and
        // the custom title are therefore set up ahead of inflating the layout.
        this.setTheme(R.style.custom_titlebar);
        this.requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);

        super.onCreate(savedInstanceState);


        setContentView(R.layout.listview_inputstyle_activity);
        // The custom title layout supplies the ctbar_btnleft and ctbar_btnright buttons that both
        // modes wire up below.
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.titlebar_left);
      	
      	_execMode = getIntent().getIntExtra("_execMode", EXCE_MODE_NEWMOIM);
        
        // _reqMoim is read only in moim mode. There it must be non-null, because its title and GPK
        // are used without a check.
        _reqMoim = getIntent().getParcelableExtra("moimInfo");
        mLvMembers = (ListView)findViewById(R.id.mylist);
        mLvMembers.setVisibility(View.GONE);
        LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);


        Button btnLeft = (Button) findViewById(R.id.ctbar_btnleft);
        // The left title button closes the screen without sending or saving anything.
        btnLeft.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        Button btnRight = (Button) findViewById(R.id.ctbar_btnright);


        // Message mode. It inflates the SMS header, picks the recipients and turns the right title
        // button into Send.
        if(_execMode == EXCE_MODE_SENDSMS) {
            RelativeLayout Rl = (RelativeLayout) inflater.inflate(R.layout.sms_send_header, null);
            LinearLayout ll = (LinearLayout)findViewById(R.id.list_header);
            ll.addView(Rl);
            // A positive _groupId takes priority over the _members list. With no group and no
            // list, _addrItems keeps whatever it already held.
            long groupId = getIntent().getLongExtra("_groupId", 0);
            int groupType = getIntent().getIntExtra("_groupType", 0);
            ArrayList<BaseMember> members = getIntent().getParcelableArrayListExtra("_members");
            boolean addExtra = getIntent().getBooleanExtra("_addExtra", true);
            String sms_body = getIntent().getStringExtra("sms_body");

            _edMessage = (EditText)Rl.findViewById(R.id.edtMessage);
            _tvByteCount = (TextView)Rl.findViewById(R.id.tvByteCount);

            _edMessage.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent event) {
                    // Disallow ScrollView to intercept touch events.
                    if(view.getId() == R.id.edtMessage) {
                        view.getParent().requestDisallowInterceptTouchEvent(true);
                        switch (event.getAction() & MotionEvent.ACTION_MASK) {
                            case MotionEvent.ACTION_UP:
                                // Allow ScrollView to intercept touch events.
                                view.getParent().requestDisallowInterceptTouchEvent(false);
                                break;
                        }
                    }
                    return false;
                }
            });

            _edMessage.addTextChangedListener(_editREvent);


            if(sms_body != null) _edMessage.setText(sms_body);

            if(groupId > 0) {
                // Group type 4 reads recipients from a contacts group, which needs both contacts
                // permissions. Without them the list is left empty rather than falling back to
                // another source.
                if(groupType == 4) {
                    boolean bWRITE_CONTACTS = AppPermissionUtil.checkSelfPermission(this, Manifest.permission.WRITE_CONTACTS);
                    boolean bREAD_CONTACTS = AppPermissionUtil.checkSelfPermission(this, Manifest.permission.READ_CONTACTS);
                    if( bWRITE_CONTACTS && bREAD_CONTACTS)
                    {
                        ContactUtils cu = new ContactUtils(this, null, null, false);
                        // getGroupMembers replaces the list object itself. That is why the adapter
                        // is built only after this block.
                        _addrItems = cu.getGroupMembers(Long.toString(groupId));
                    }else{
                        _addrItems.clear();
                    }

                }else {
                    // Other group types load the members stored for the group through
                    // MoimDataManager, replacing any earlier entries.
                    _addrItems.clear();
                    _addrItems.addAll(MoimDataManager.getInstance(this).getMembers(groupId));
                }
            }else if(members != null) {
                _addrItems.clear();
                _addrItems.addAll(members);
            }

            // Built after _addrItems has its final contents. Row delete buttons report to
            // mBtnDeleteListener.
            this.mAdapter = new BaseMemberListAdapter(NewMoimInputStep1Activity.this, _addrItems,  mBtnDeleteListener, 0);


            btnLeft.setText(R.string.lb_common_sendsms);

            btnRight.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Disabling first blocks repeat taps. Each early exit below re-enables the
                    // button, while a started send leaves it disabled until _SMSSender finishes or
                    // is cancelled.
                    findViewById(R.id.ctbar_btnright).setEnabled(false);
                    if(_progressDlg != null){
                        ShowMessage(getString(R.string.msg_common_working));
                        findViewById(R.id.ctbar_btnright).setEnabled(true);
                    }else {
                        EditText edMessage = (EditText) findViewById(R.id.edtMessage);
                        String message = edMessage.getText().toString();

                        // Only an empty message is rejected; text made of spaces is sent as is.
                        if(message.length() == 0) {
                            ShowMessage(getString(R.string.msg_common_sendmessage_input));
                            findViewById(R.id.ctbar_btnright).setEnabled(true);
                        } else {
                            new _SMSSender().execute(message);
                        }
                    }
                }
            });
            btnRight.setText(R.string.lb_common_send);

            // When the caller passes _addExtra false, the controls for adding more recipients are
            // hidden. Otherwise both buttons report to this activity's onClick.
            if(addExtra == false) {
                findViewById(R.id.layoutAddExtra).setVisibility(View.GONE);
            }else{
                Button btnUserInput = (Button) findViewById(R.id.btnUserInput);
                btnUserInput.setOnClickListener(this);

                Button btnAddList = (Button) findViewById(R.id.btnAddrChoice);
                btnAddList.setOnClickListener(this);
            }


        }else{
            // Moim mode. It inflates the sharing-options header and makes the right title button
            // Done.
            RelativeLayout Rl = (RelativeLayout) inflater.inflate(R.layout.moim_new_header_step1, null);
            LinearLayout ll = (LinearLayout)findViewById(R.id.list_header);
            ll.addView(Rl);

            // The left title button shows the moim title while still closing the screen when
            // tapped.
            btnLeft.setText(_reqMoim.getTitle());

            btnRight.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Disabling Done blocks repeat taps. The password check below re-enables it
                    // before returning, and otherwise updateUI re-enables it when the worker
                    // reports back.
                    findViewById(R.id.ctbar_btnright).setEnabled(false);

                    //Moim 공유여부가 선택되어 있으면서 그리고 "암호를 사용" 옵션이 선택되어 있으며
                    //pw값이 4~32자리 값인지 체크한다.

                    if(((CheckBox)findViewById(R.id.cbIsSearch)).isChecked()) {
                        if(((CheckBox)findViewById(R.id.cbAutoConfirm)).isChecked() == false) {
                            if(((CheckBox)findViewById(R.id.cbSearchJoinType)).isChecked()) {
                                String sCheckPassWd = ((EditText) findViewById(R.id.etSharePass)).getText().toString();
                                // The length is checked on the trimmed text, and the trimmed value
                                // is what gets saved. For example, "  ab  " counts as 2 and is
                                // rejected. A rejection stops before any change pair is built.
                                if(sCheckPassWd.trim().length() < 4 || sCheckPassWd.trim().length() > 32) {
                                    ShowMessage(getString(R.string.msg_groupjoin_error_input_pw));
                                    findViewById(R.id.ctbar_btnright).setEnabled(true);
                                    return;
                                }
                            }
                        }
                    }

                    NMConfiguration.getInstance(NewMoimInputStep1Activity.this);

                    // csn holds each change code just before it is added to chgMode. cmd 105 is
                    // sent as the first worker argument, ahead of the moim GPK.
                    String csn="";
                    int cmd = 105;

                    // 1. MOIM 기본정보를 수정한다.
                    ArrayList<String> chgMode = new ArrayList<String>();
                    // chgMode and chgValue are parallel lists: entry i of one is a change code and
                    // entry i of the other is its value run through ByteUtils.toHexString. The
                    // switch below relies on both having the same size.
                    ArrayList<String> chgValue = new ArrayList<String>();
                    // Code 4 is sent only when the box is checked; an unchecked box sends nothing
                    // for it.
                    if(((CheckBox)findViewById(R.id.cbAddmemType)).isChecked()) {
                        _reqMoim.addmemType = 1;
                        csn = "4";
                        chgMode.add(csn);
                        chgValue.add(ByteUtils.toHexString("1".getBytes()));
                    }
                    // Code 6, the join type, is added on every path through this block, so at
                    // least one pair is always sent. It is 3 for auto-confirm, 2 for password join
                    // (followed by code 7 for the password and code 8 for the hint), and 1
                    // otherwise, including when search is off.
                    if(((CheckBox)findViewById(R.id.cbIsSearch)).isChecked()) {
                        _reqMoim.allowSearch = 1;
                        csn = "5";
                        chgMode.add(csn);
                        chgValue.add(ByteUtils.toHexString("1".getBytes()));

                        if(((CheckBox)findViewById(R.id.cbAutoConfirm)).isChecked()) {
                            _reqMoim.shareJoinType = 3;
                            csn = "6";
                            chgMode.add(csn);
                            chgValue.add(ByteUtils.toHexString("3".getBytes()));

                        }else {
                            if (((CheckBox) findViewById(R.id.cbSearchJoinType)).isChecked()) {
                                _reqMoim.shareJoinType = 2;
                                csn = "6";
                                chgMode.add(csn);
                                chgValue.add(ByteUtils.toHexString("2".getBytes()));
                                // The password and hint are stored trimmed on _reqMoim, and the
                                // bytes of those trimmed strings are what gets sent.
                                _reqMoim.sharePassword = ((EditText) findViewById(R.id.etSharePass)).getText().toString().trim();
                                _reqMoim.sharePasswordHint = ((EditText) findViewById(R.id.etSharePassHint)).getText().toString().trim();
                                csn = "7";
                                chgMode.add(csn);
                                chgValue.add(ByteUtils.toHexString(_reqMoim.sharePassword.getBytes()));

                                csn = "8";
                                chgMode.add(csn);
                                chgValue.add(ByteUtils.toHexString(_reqMoim.sharePasswordHint.getBytes()));
                            } else {
                                _reqMoim.shareJoinType = 1;
                                csn = "6";
                                chgMode.add(csn);
                                chgValue.add(ByteUtils.toHexString("1".getBytes()));
                            }
                        }
                    }else{
                        _reqMoim.shareJoinType = 1;
                        csn = "6";
                        chgMode.add(csn);
                        chgValue.add(ByteUtils.toHexString("1".getBytes()));
                    }

                    // The Wi-Fi picker result travels on the checkbox tags: NearBig_TagKey0 holds
                    // the BSSID and NearBig_TagKey1 the SSID, as set in onActivityResult. A
                    // missing or non-String tag is treated as an empty string.
                    Object tempWifiMac = ((CheckBox)findViewById(R.id.cbAddWifiInfo)).getTag(R.id.NearBig_TagKey0);
                    String strWifiMac="";
                    if(tempWifiMac != null && (tempWifiMac instanceof String))strWifiMac = (String)tempWifiMac;
                    // The BSSID is sent as code 13 only when longer than 10 characters. The SSID
                    // goes as code 12 whenever it is non-empty, so either can be sent without the
                    // other.
                    if(strWifiMac != null && strWifiMac.length() > 10) {
                        _reqMoim.wifiMac = strWifiMac;
                        csn = "13";
                        chgMode.add(csn);
                        chgValue.add(ByteUtils.toHexString(strWifiMac.getBytes()));
                    }

                    Object tempWifiSsid = ((CheckBox)findViewById(R.id.cbAddWifiInfo)).getTag(R.id.NearBig_TagKey1);
                    String strWifiSsid="";
                    if(tempWifiSsid != null && (tempWifiSsid instanceof String))strWifiSsid = (String)tempWifiSsid;
                    if(strWifiSsid != null && strWifiSsid.length() > 0) {
                        _reqMoim.wifiSsid = strWifiSsid;
                        csn = "12";
                        chgMode.add(csn);
                        chgValue.add(ByteUtils.toHexString(strWifiSsid.getBytes()));
                    }

                    // With the codes above, chgCnt runs from 1 to 7. With search off and nothing
                    // else set, only code 6 is sent. With every option set, including a Wi-Fi
                    // pick, the codes are 4, 5, 6, 7, 8, 13 and 12.
                    int chgCnt = chgMode.size();
                    int tempIdx = 0;
                    // A new worker is created on each tap because an AsyncTask instance can be
                    // executed only once.
                    moimWorker = new DoMoimNetWorker(NewMoimInputStep1Activity.this, NewMoimInputStep1Activity.this, true);
                    // Each case passes cmd, the GPK and chgCnt code/value pairs as varargs. Java
                    // evaluates arguments left to right, so chgMode.get(tempIdx) is read before
                    // chgValue.get(tempIdx++) advances the index, and every pair stays matched.
                    // For example, with chgCnt 2 the arguments are cmd, GPK, code0, value0, code1,
                    // value1.
                    switch(chgCnt) {

                        case 1:
                        {
                            // From Honeycomb on, plain execute runs AsyncTasks one at a time on a
                            // shared serial executor. The thread-pool executor lets this request
                            // run alongside other tasks; older versions fall back to execute.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                                moimWorker.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, Integer.toString(cmd), _reqMoim.getGPK(), chgMode.get(tempIdx), chgValue.get(tempIdx++));
                            } else {
                                moimWorker.execute(Integer.toString(cmd), _reqMoim.getGPK(), chgMode.get(tempIdx), chgValue.get(tempIdx++));
                            }
                        }
                        break;
                        case 2:
                        {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                                moimWorker.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, Integer.toString(cmd), _reqMoim.getGPK(), chgMode.get(tempIdx), chgValue.get(tempIdx++), chgMode.get(tempIdx), chgValue.get(tempIdx++));
                            } else {
                                moimWorker.execute(Integer.toString(cmd), _reqMoim.getGPK(), chgMode.get(tempIdx), chgValue.get(tempIdx++), chgMode.get(tempIdx), chgValue.get(tempIdx++));
                            }
                        }
                        break;
                        case 3:
                        {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                                moimWorker.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, Integer.toString(cmd), _reqMoim.getGPK(), chgMode.get(tempIdx), chgValue.get(tempIdx++), chgMode.get(tempIdx), chgValue.get(tempIdx++), chgMode.get(tempIdx), chgValue.get(tempIdx++));
                            } else {
                                moimWorker.execute(Integer.toString(cmd), _reqMoim.getGPK(), chgMode.get(tempIdx), chgValue.get(tempIdx++), chgMode.get(tempIdx), chgValue.get(tempIdx++), chgMode.get(tempIdx), chgValue.get(tempIdx++));
                            }
                        }
                        break;
                        case 4:
                        {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                                moimWorker.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, Integer.toString(cmd), _reqMoim.getGPK(), chgMode.get(tempIdx), chgValue.get(tempIdx++), chgMode.get(tempIdx), chgValue.get(tempIdx++), chgMode.get(tempIdx), chgValue.get(tempIdx++), chgMode.get(tempIdx), chgValue.get(tempIdx++));
                            } else {
                                moimWorker.execute(Integer.toString(cmd), _reqMoim.getGPK(), chgMode.get(tempIdx), chgValue.get(tempIdx++), chgMode.get(tempIdx), chgValue.get(tempIdx++), chgMode.get(tempIdx), chgValue.get(tempIdx++), chgMode.get(tempIdx), chgValue.get(tempIdx++));
                            }
                        }
                        break;
                        case 5:
                        {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                                moimWorker.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, Integer.toString(cmd), _reqMoim.getGPK(), chgMode.get(tempIdx), chgValue.get(tempIdx++), chgMode.get(tempIdx), chgValue.get(tempIdx++), chgMode.get(tempIdx), chgValue.get(tempIdx++), chgMode.get(tempIdx), chgValue.get(tempIdx++), chgMode.get(tempIdx), chgValue.get(tempIdx++));
                            } else {
                                moimWorker.execute(Integer.toString(cmd), _reqMoim.getGPK(), chgMode.get(tempIdx), chgValue.get(tempIdx++), chgMode.get(tempIdx), chgValue.get(tempIdx++), chgMode.get(tempIdx), chgValue.get(tempIdx++), chgMode.get(tempIdx), chgValue.get(tempIdx++), chgMode.get(tempIdx), chgValue.get(tempIdx++));
                            }
                        }
                        break;
                        case 6:
                        {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                                moimWorker.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, Integer.toString(cmd), _reqMoim.getGPK(), chgMode.get(tempIdx), chgValue.get(tempIdx++), chgMode.get(tempIdx), chgValue.get(tempIdx++), chgMode.get(tempIdx), chgValue.get(tempIdx++), chgMode.get(tempIdx), chgValue.get(tempIdx++), chgMode.get(tempIdx), chgValue.get(tempIdx++), chgMode.get(tempIdx), chgValue.get(tempIdx++));
                            } else {
                                moimWorker.execute(Integer.toString(cmd), _reqMoim.getGPK(), chgMode.get(tempIdx), chgValue.get(tempIdx++), chgMode.get(tempIdx), chgValue.get(tempIdx++), chgMode.get(tempIdx), chgValue.get(tempIdx++), chgMode.get(tempIdx), chgValue.get(tempIdx++), chgMode.get(tempIdx), chgValue.get(tempIdx++), chgMode.get(tempIdx), chgValue.get(tempIdx++));
                            }
                        }
                        break;
                        case 7:
                        {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                                moimWorker.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, Integer.toString(cmd), _reqMoim.getGPK(), chgMode.get(tempIdx), chgValue.get(tempIdx++), chgMode.get(tempIdx), chgValue.get(tempIdx++), chgMode.get(tempIdx), chgValue.get(tempIdx++), chgMode.get(tempIdx), chgValue.get(tempIdx++), chgMode.get(tempIdx), chgValue.get(tempIdx++), chgMode.get(tempIdx), chgValue.get(tempIdx++), chgMode.get(tempIdx), chgValue.get(tempIdx++));
                            } else {
                                moimWorker.execute(Integer.toString(cmd), _reqMoim.getGPK(), chgMode.get(tempIdx), chgValue.get(tempIdx++), chgMode.get(tempIdx), chgValue.get(tempIdx++), chgMode.get(tempIdx), chgValue.get(tempIdx++), chgMode.get(tempIdx), chgValue.get(tempIdx++), chgMode.get(tempIdx), chgValue.get(tempIdx++), chgMode.get(tempIdx), chgValue.get(tempIdx++), chgMode.get(tempIdx), chgValue.get(tempIdx++));
                            }
                        }
                        break;
                        case 8:
                        {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                                moimWorker.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, Integer.toString(cmd), _reqMoim.getGPK(), chgMode.get(tempIdx), chgValue.get(tempIdx++), chgMode.get(tempIdx), chgValue.get(tempIdx++), chgMode.get(tempIdx), chgValue.get(tempIdx++), chgMode.get(tempIdx), chgValue.get(tempIdx++), chgMode.get(tempIdx), chgValue.get(tempIdx++), chgMode.get(tempIdx), chgValue.get(tempIdx++), chgMode.get(tempIdx), chgValue.get(tempIdx++), chgMode.get(tempIdx), chgValue.get(tempIdx++));
                            } else {
                                moimWorker.execute(Integer.toString(cmd), _reqMoim.getGPK(), chgMode.get(tempIdx), chgValue.get(tempIdx++), chgMode.get(tempIdx), chgValue.get(tempIdx++), chgMode.get(tempIdx), chgValue.get(tempIdx++), chgMode.get(tempIdx), chgValue.get(tempIdx++), chgMode.get(tempIdx), chgValue.get(tempIdx++), chgMode.get(tempIdx), chgValue.get(tempIdx++), chgMode.get(tempIdx), chgValue.get(tempIdx++), chgMode.get(tempIdx), chgValue.get(tempIdx++));
                            }
                        }
                        break;
                        case 9:
                        {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                                moimWorker.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, Integer.toString(cmd), _reqMoim.getGPK(), chgMode.get(tempIdx), chgValue.get(tempIdx++), chgMode.get(tempIdx), chgValue.get(tempIdx++), chgMode.get(tempIdx), chgValue.get(tempIdx++), chgMode.get(tempIdx), chgValue.get(tempIdx++), chgMode.get(tempIdx), chgValue.get(tempIdx++), chgMode.get(tempIdx), chgValue.get(tempIdx++), chgMode.get(tempIdx), chgValue.get(tempIdx++), chgMode.get(tempIdx), chgValue.get(tempIdx++), chgMode.get(tempIdx), chgValue.get(tempIdx++));
                            } else {
                                moimWorker.execute(Integer.toString(cmd), _reqMoim.getGPK(), chgMode.get(tempIdx), chgValue.get(tempIdx++), chgMode.get(tempIdx), chgValue.get(tempIdx++), chgMode.get(tempIdx), chgValue.get(tempIdx++), chgMode.get(tempIdx), chgValue.get(tempIdx++), chgMode.get(tempIdx), chgValue.get(tempIdx++), chgMode.get(tempIdx), chgValue.get(tempIdx++), chgMode.get(tempIdx), chgValue.get(tempIdx++), chgMode.get(tempIdx), chgValue.get(tempIdx++), chgMode.get(tempIdx), chgValue.get(tempIdx++));
                            }
                        }
                        break;
                        case 10:
                        {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                                moimWorker.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, Integer.toString(cmd), _reqMoim.getGPK(), chgMode.get(tempIdx), chgValue.get(tempIdx++), chgMode.get(tempIdx), chgValue.get(tempIdx++), chgMode.get(tempIdx), chgValue.get(tempIdx++), chgMode.get(tempIdx), chgValue.get(tempIdx++), chgMode.get(tempIdx), chgValue.get(tempIdx++), chgMode.get(tempIdx), chgValue.get(tempIdx++), chgMode.get(tempIdx), chgValue.get(tempIdx++), chgMode.get(tempIdx), chgValue.get(tempIdx++), chgMode.get(tempIdx), chgValue.get(tempIdx++), chgMode.get(tempIdx), chgValue.get(tempIdx++));
                            } else {
                                moimWorker.execute(Integer.toString(cmd), _reqMoim.getGPK(), chgMode.get(tempIdx), chgValue.get(tempIdx++), chgMode.get(tempIdx), chgValue.get(tempIdx++), chgMode.get(tempIdx), chgValue.get(tempIdx++), chgMode.get(tempIdx), chgValue.get(tempIdx++), chgMode.get(tempIdx), chgValue.get(tempIdx++), chgMode.get(tempIdx), chgValue.get(tempIdx++), chgMode.get(tempIdx), chgValue.get(tempIdx++), chgMode.get(tempIdx), chgValue.get(tempIdx++), chgMode.get(tempIdx), chgValue.get(tempIdx++), chgMode.get(tempIdx), chgValue.get(tempIdx++));
                            }
                        }
                        break;
                        case 11:
                        {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                                moimWorker.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, Integer.toString(cmd), _reqMoim.getGPK(), chgMode.get(tempIdx), chgValue.get(tempIdx++), chgMode.get(tempIdx), chgValue.get(tempIdx++), chgMode.get(tempIdx), chgValue.get(tempIdx++), chgMode.get(tempIdx), chgValue.get(tempIdx++), chgMode.get(tempIdx), chgValue.get(tempIdx++), chgMode.get(tempIdx), chgValue.get(tempIdx++), chgMode.get(tempIdx), chgValue.get(tempIdx++), chgMode.get(tempIdx), chgValue.get(tempIdx++), chgMode.get(tempIdx), chgValue.get(tempIdx++), chgMode.get(tempIdx), chgValue.get(tempIdx++), chgMode.get(tempIdx), chgValue.get(tempIdx++));
                            } else {
                                moimWorker.execute(Integer.toString(cmd), _reqMoim.getGPK(), chgMode.get(tempIdx), chgValue.get(tempIdx++), chgMode.get(tempIdx), chgValue.get(tempIdx++), chgMode.get(tempIdx), chgValue.get(tempIdx++), chgMode.get(tempIdx), chgValue.get(tempIdx++), chgMode.get(tempIdx), chgValue.get(tempIdx++), chgMode.get(tempIdx), chgValue.get(tempIdx++), chgMode.get(tempIdx), chgValue.get(tempIdx++), chgMode.get(tempIdx), chgValue.get(tempIdx++), chgMode.get(tempIdx), chgValue.get(tempIdx++), chgMode.get(tempIdx), chgValue.get(tempIdx++), chgMode.get(tempIdx), chgValue.get(tempIdx++));
                            }
                        }
                        break;
                        case 12:
                        {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                                moimWorker.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, Integer.toString(cmd), _reqMoim.getGPK(), chgMode.get(tempIdx), chgValue.get(tempIdx++), chgMode.get(tempIdx), chgValue.get(tempIdx++), chgMode.get(tempIdx), chgValue.get(tempIdx++), chgMode.get(tempIdx), chgValue.get(tempIdx++), chgMode.get(tempIdx), chgValue.get(tempIdx++), chgMode.get(tempIdx), chgValue.get(tempIdx++), chgMode.get(tempIdx), chgValue.get(tempIdx++), chgMode.get(tempIdx), chgValue.get(tempIdx++), chgMode.get(tempIdx), chgValue.get(tempIdx++), chgMode.get(tempIdx), chgValue.get(tempIdx++), chgMode.get(tempIdx), chgValue.get(tempIdx++), chgMode.get(tempIdx), chgValue.get(tempIdx++));
                            } else {
                                moimWorker.execute(Integer.toString(cmd), _reqMoim.getGPK(), chgMode.get(tempIdx), chgValue.get(tempIdx++), chgMode.get(tempIdx), chgValue.get(tempIdx++), chgMode.get(tempIdx), chgValue.get(tempIdx++), chgMode.get(tempIdx), chgValue.get(tempIdx++), chgMode.get(tempIdx), chgValue.get(tempIdx++), chgMode.get(tempIdx), chgValue.get(tempIdx++), chgMode.get(tempIdx), chgValue.get(tempIdx++), chgMode.get(tempIdx), chgValue.get(tempIdx++), chgMode.get(tempIdx), chgValue.get(tempIdx++), chgMode.get(tempIdx), chgValue.get(tempIdx++), chgMode.get(tempIdx), chgValue.get(tempIdx++), chgMode.get(tempIdx), chgValue.get(tempIdx++));
                            }
                        }
                        break;
                        case 13:
                        {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                                moimWorker.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, Integer.toString(cmd), _reqMoim.getGPK(), chgMode.get(tempIdx), chgValue.get(tempIdx++), chgMode.get(tempIdx), chgValue.get(tempIdx++), chgMode.get(tempIdx), chgValue.get(tempIdx++), chgMode.get(tempIdx), chgValue.get(tempIdx++), chgMode.get(tempIdx), chgValue.get(tempIdx++), chgMode.get(tempIdx), chgValue.get(tempIdx++), chgMode.get(tempIdx), chgValue.get(tempIdx++), chgMode.get(tempIdx), chgValue.get(tempIdx++), chgMode.get(tempIdx), chgValue.get(tempIdx++), chgMode.get(tempIdx), chgValue.get(tempIdx++), chgMode.get(tempIdx), chgValue.get(tempIdx++), chgMode.get(tempIdx), chgValue.get(tempIdx++), chgMode.get(tempIdx), chgValue.get(tempIdx++));
                            } else {
                                moimWorker.execute(Integer.toString(cmd), _reqMoim.getGPK(), chgMode.get(tempIdx), chgValue.get(tempIdx++), chgMode.get(tempIdx), chgValue.get(tempIdx++), chgMode.get(tempIdx), chgValue.get(tempIdx++), chgMode.get(tempIdx), chgValue.get(tempIdx++), chgMode.get(tempIdx), chgValue.get(tempIdx++), chgMode.get(tempIdx), chgValue.get(tempIdx++), chgMode.get(tempIdx), chgValue.get(tempIdx++), chgMode.get(tempIdx), chgValue.get(tempIdx++), chgMode.get(tempIdx), chgValue.get(tempIdx++), chgMode.get(tempIdx), chgValue.get(tempIdx++), chgMode.get(tempIdx), chgValue.get(tempIdx++), chgMode.get(tempIdx), chgValue.get(tempIdx++), chgMode.get(tempIdx), chgValue.get(tempIdx++));
                            }
                        }
                        break;
                    }
                }
            });
            btnRight.setText(R.string.lb_common_done);

            CheckBox cbAddmemType = (CheckBox)findViewById(R.id.cbAddmemType);
            // Swaps the explanatory text under the add-member option to match the box state.
            cbAddmemType.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if(isChecked) {
                        TextView txtSub = (TextView)findViewById(R.id.tvAddmemTypeSub);
                        txtSub.setText(R.string.layout_mnh_m3_sub2);
                    }
                    else {
                        TextView txtSub = (TextView)findViewById(R.id.tvAddmemTypeSub);
                        txtSub.setText(R.string.layout_mnh_m3_sub1);
                    }
                }
            });

            CheckBox cbAddWifiInfo = (CheckBox)findViewById(R.id.cbAddWifiInfo);
            // Checking opens the Wi-Fi picker, and the box stays checked while the picker is open.
            // onActivityResult unchecks it if no usable network comes back. Unchecking, whether by
            // the user or by onActivityResult, drops both tags and resets the label.
            cbAddWifiInfo.setOnCheckedChangeListener(new OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if(isChecked) {
                        Intent intent = new Intent(NewMoimInputStep1Activity.this, WifiSelectTargetActivity.class);
                        intent.putExtra("_selectType", 11);
                        startActivityForResult(intent, REQUEST_WIFI_SELECT);

                    }else {
                        TextView tvAddWifiInfo = (TextView) findViewById(R.id.tvAddWifiInfo);
                        buttonView.setTag(R.id.NearBig_TagKey0, null);
                        buttonView.setTag(R.id.NearBig_TagKey1, null);
                        tvAddWifiInfo.setText(R.string.lb_wifi_info_add);
                    }
                }
            });

            CheckBox cbIsSearch = (CheckBox)findViewById(R.id.cbIsSearch);
            // Shows the auto-confirm rows while search is allowed. The join-type rows appear only
            // with auto-confirm off, and the password row is reopened only if join type is also
            // checked. Turning search off hides all of them.
            cbIsSearch.setOnCheckedChangeListener(new OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if(isChecked) {
                        TextView tvIsSearch = (TextView)findViewById(R.id.tvIsSearch);
                        tvIsSearch.setText(R.string.msg_allow_search_sub2);

                        findViewById(R.id.tvLineAutoConfirm).setVisibility(View.VISIBLE);
                        findViewById(R.id.llAutoConfirm).setVisibility(View.VISIBLE);
                        if(((CheckBox) findViewById(R.id.cbAutoConfirm)).isChecked() == true) {
                            findViewById(R.id.tvLineSearchJoinType).setVisibility(View.GONE);
                            findViewById(R.id.llSearchJoinType).setVisibility(View.GONE);
                            findViewById(R.id.llPassword).setVisibility(View.GONE);
                        }else{
                            findViewById(R.id.tvLineSearchJoinType).setVisibility(View.VISIBLE);
                            findViewById(R.id.llSearchJoinType).setVisibility(View.VISIBLE);
                            if (((CheckBox) findViewById(R.id.cbSearchJoinType)).isChecked()) {
                                findViewById(R.id.llPassword).setVisibility(View.VISIBLE);
                            }
                        }
                    }
                    else {
                        TextView tvIsSearch = (TextView)findViewById(R.id.tvIsSearch);
                        tvIsSearch.setText(R.string.msg_allow_search_sub1);

                        findViewById(R.id.tvLineAutoConfirm).setVisibility(View.GONE);
                        findViewById(R.id.llAutoConfirm).setVisibility(View.GONE);
                        findViewById(R.id.tvLineSearchJoinType).setVisibility(View.GONE);
                        findViewById(R.id.llSearchJoinType).setVisibility(View.GONE);
                        findViewById(R.id.llPassword).setVisibility(View.GONE);
                    }
                }
            });


            CheckBox cbAutoConfirm = (CheckBox)findViewById(R.id.cbAutoConfirm);
            // Auto-confirm hides the join-type and password rows, because the Done handler ignores
            // join type and password when auto-confirm is on.
            cbAutoConfirm.setOnCheckedChangeListener(new OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if(isChecked) {
                        findViewById(R.id.tvLineSearchJoinType).setVisibility(View.GONE);
                        findViewById(R.id.llSearchJoinType).setVisibility(View.GONE);
                        findViewById(R.id.llPassword).setVisibility(View.GONE);

                        TextView txt = (TextView) findViewById(R.id.tvAutoConfirm);
                        txt.setText(R.string.msg_group_auto_confirm_sub2);
                    }
                    else {
                        findViewById(R.id.tvLineSearchJoinType).setVisibility(View.VISIBLE);
                        findViewById(R.id.llSearchJoinType).setVisibility(View.VISIBLE);
                        if(((CheckBox)findViewById(R.id.cbSearchJoinType)).isChecked()) {
                            findViewById(R.id.llPassword).setVisibility(View.VISIBLE);
                        }

                        TextView txt = (TextView) findViewById(R.id.tvAutoConfirm);
                        txt.setText(R.string.msg_group_auto_confirm_sub1);
                    }
                }
            });

            CheckBox cbSearchJoinType = (CheckBox)findViewById(R.id.cbSearchJoinType);
            // The password row follows the join-type box directly. The Done handler reads the
            // password only while this box is checked.
            cbSearchJoinType.setOnCheckedChangeListener(new OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if(isChecked) {
                        findViewById(R.id.llPassword).setVisibility(View.VISIBLE);
                    }
                    else {
                        findViewById(R.id.llPassword).setVisibility(View.GONE);
                    }
                }
            });

        }
        
        // In moim mode mAdapter is still null here, so the hidden list gets no adapter.
        mLvMembers.setAdapter(mAdapter);
    }

    @Override
    public void onClick(View button) {

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The Wi-Fi picker result is handled whatever the result code, so a cancelled pick also
        // clears the stored network and unchecks the box.
        if(requestCode == REQUEST_WIFI_SELECT) {
            CheckBox cbAddWifiInfo = (CheckBox)findViewById(R.id.cbAddWifiInfo);
            TextView tvAddWifiInfo = (TextView)findViewById(R.id.tvAddWifiInfo);
            if(resultCode==Activity.RESULT_OK){
                String tempWifiSsid=null, tempWifiBSsid=null;
                try {
                    // The first row of the parsed tags is read as SSID, then BSSID. An exception,
                    // such as a null intent or an empty array, leaves both values null and takes
                    // the reset path below.
                    String[][] arrWifiTags = BoardItem.parseStringToWifiTagsArray(data.getStringExtra("_wifiTags"));
                    tempWifiSsid = arrWifiTags[0][0];
                    tempWifiBSsid = arrWifiTags[0][1];
                }catch (Exception e) {

                }
                if(tempWifiSsid != null && tempWifiBSsid != null) {
                    // The BSSID goes under NearBig_TagKey0 and the SSID under NearBig_TagKey1,
                    // matching what the Done handler reads. The label shows the SSID in
                    // parentheses.
                    cbAddWifiInfo.setTag(R.id.NearBig_TagKey0, tempWifiBSsid);
                    cbAddWifiInfo.setTag(R.id.NearBig_TagKey1, tempWifiSsid);
                    tvAddWifiInfo.setText(getString(R.string.lb_wifi_info_add) + "(" + tempWifiSsid + ")");
                }else{
                    cbAddWifiInfo.setTag(R.id.NearBig_TagKey0, null);
                    cbAddWifiInfo.setTag(R.id.NearBig_TagKey1, null);
                    // setChecked(false) also fires the checkbox listener, which clears the same
                    // tags and label again.
                    cbAddWifiInfo.setChecked(false);
                    tvAddWifiInfo.setText(R.string.lb_wifi_info_add);
                }

            }else{
                cbAddWifiInfo.setTag(R.id.NearBig_TagKey0, null);
                cbAddWifiInfo.setTag(R.id.NearBig_TagKey1, null);
                cbAddWifiInfo.setChecked(false);
                tvAddWifiInfo.setText(R.string.lb_wifi_info_add);
            }


        }else if(resultCode == Activity.RESULT_OK) {
            // Request 1 adds the chosen members without error toasts. Entries with an empty name
            // or phone, and phones already in the adapter, are skipped.
            if  (requestCode == 1){
                ArrayList<BaseMember> newItems = data.getParcelableArrayListExtra("_selItems");
                for(int i = 0; i < newItems.size(); i++) {
                    addMember(newItems.get(i), false);
                }
            }else if(requestCode == 2) {
                // Each string is split on ':' into name and phone; for example, "A:0101234" gives
                // name "A" and phone "0101234". These go through the name/phone overload, which
                // looks up or stores the member before adding it.
                ArrayList<String> newItems = data.getStringArrayListExtra("_retVal");
                for(int i = 0; i < newItems.size(); i++) {
                    String[] namephone = newItems.get(i).split(":");
                    addMember(namephone[0],namephone[1], false);
                }
            }
        }
    }

    /**
     * Each row's delete button carries its row index as an Integer tag, and the bounds check
     * ignores indexes past the end of _addrItems. After removal the list height is recomputed from
     * its remaining children.
     */
    private final OnClickListener mBtnDeleteListener = new OnClickListener() {
        public void onClick(View v) {
            int idx = (Integer) v.getTag();
            if(idx < _addrItems.size()) {
                mAdapter.removeItem(_addrItems.get(idx));
                mAdapter.notifyDataSetChanged();
                AndroidTools.setListViewHeightBasedOnChildren(mLvMembers, true);

                if(mAdapter.getCount() == 0) {
                    mLvMembers.setVisibility(View.INVISIBLE);
                }
            }
        }
    };

    /**
     * Decodes the file at the URI's path into the profile image view. The stream is closed in
     * finally even when decoding fails, and file errors propagate to the caller. A null URI shows
     * the default photo instead.
     */
    private void setProfilePhoto(Uri uri) throws Exception {
        ImageView iv = (ImageView)findViewById(R.id.iv_profile);
        if(uri != null) {

            File imgFile = new File(uri.getPath());
            FileInputStream fis = new FileInputStream(imgFile);
            Bitmap imageBitmap;
            try {
                imageBitmap = BitmapFactory.decodeStream(fis);
            } finally {
                fis.close();
            }
            iv.setImageBitmap(imageBitmap);

        } else {
            iv.setImageResource(R.drawable.photo);
        }
    }

    /**
     * Adds a member only if both name and phone are non-empty and no adapter entry has the same
     * phone number. bShowErr decides whether a rejection shows a toast or is silent.
     */
    private void addMember(BaseMember bm, boolean bShowErr) {
        if((bm.getName().length() == 0 ) || (bm.getPhoneNum().length() == 0)) {
            if(bShowErr) {
                String message = getString(R.string.lb_input_errmsg_2);
                Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
            }
        }else {
            if(mAdapter.containsKey(bm.getPhoneNum())) {
                if(bShowErr) {
                    String message = getString(R.string.lb_input_errmsg_1);
                    Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
                }
            }else {
                mAdapter.add(bm);
            }
        }
    }

    /**
     * Resolves a typed name and phone to a stored member id, creating the member if the phone is
     * not yet stored. It then adds the member through the id-based overload, which always shows
     * its errors regardless of bShowErr.
     */
    private void addMember(String name, String phone, boolean bShowErr) {
        MoimDBAdapter dba = MoimDBAdapter.getInstance(this);

        long mrid = dba.getMemberID(phone, null);
        // A negative id means no stored member has this phone. With both contacts permissions, a
        // device contact is created first and its two returned ids are stored with the member;
        // without them, -1 is stored for both.
        if(mrid < 0){
            boolean bWRITE_CONTACTS = AppPermissionUtil.checkSelfPermission(this, Manifest.permission.WRITE_CONTACTS);
            boolean bREAD_CONTACTS = AppPermissionUtil.checkSelfPermission(this, Manifest.permission.READ_CONTACTS);
            if( bWRITE_CONTACTS && bREAD_CONTACTS)
            {
                ContactUtils ctools = new ContactUtils(this, null, null, false);
                long[] ids = ctools.insertContact(name, phone, null, null, null);

                mrid = dba.insertMember(name, phone, 0, ids[0], ids[1], 0, 0, 0);
                addMember(mrid, name, phone, true);
            }else {
                mrid = dba.insertMember(name, phone, 0, -1, -1, 0, 0, 0); //외부요인으로 DB 저장 실패 할 수도 있음.
                addMember(mrid, name, phone, true);
            }
        }else {
            if(bShowErr) {
                String message = getString(R.string.lb_input_errmsg_3);
                Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
            }
            // For an existing member, the stored name in column 1 replaces the typed one, so the
            // list shows the saved name.
            Cursor c = dba.fetchMember(mrid);
            name = c.getString(1);
            c.close();
            addMember(mrid, name, phone, true);
        }
    }

    /**
     * Applies the same empty and duplicate checks as the BaseMember overload. The member is built
     * as BaseMember(memId, phone, name), with phone before name.
     */
    private void addMember(long memId, String name, String phone, boolean bShowErr) {
        if((name.length() == 0 ) || (phone.length() == 0)) {
            if(bShowErr) {
                String message = getString(R.string.lb_input_errmsg_2);
                Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
            }
        }else {
            if(mAdapter.containsKey(phone)) {
                if(bShowErr) {
                    String message = getString(R.string.lb_input_errmsg_1);
                    Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
                }
            }else {
                mAdapter.add(new BaseMember(memId, phone, name));
            }
        }
    }

	/**
	 * Short toast used for validation and busy messages.
	 */
	public void ShowMessage(String msg) {
		Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }

    /**
     * Re-enables Done on every callback before anything else. A CMDTYPE_MOIM result whose first
     * string reads as 966 is handled here: if _ppsImageUrl is an http or https URL, Glide fetches
     * it as a bitmap with a fade and no disk caching and passes it to setImage. Every other result
     * goes to super.updateUI, whose value is returned; the handled case returns true.
     */
    @Override
    public boolean updateUI(int cmdType, String... strData) {
        boolean bret = true;
        findViewById(R.id.ctbar_btnright).setEnabled(true);
        if(cmdType == CMDTYPE_MOIM && ToolTip.getIntValue(strData[0], 0) == 966){
            final ImageView iv = (ImageView)findViewById(R.id.iv_profile);
            if(_ppsImageUrl != null &&  URLUtil.isNetworkUrl(_ppsImageUrl)) {
                Glide.with(this)
                        .load(_ppsImageUrl)
                        .asBitmap()
                        .animate(R.anim.fade_in)
                        .diskCacheStrategy(DiskCacheStrategy.NONE)
                        .into(new BitmapImageViewTarget(iv) {
                                  @Override
                                  public void onResourceReady(Bitmap bitmap, GlideAnimation anim) {
                                      super.onResourceReady(bitmap, anim);
                                      setImage(iv, bitmap);
                                  }
                              }
                        );
            }
        }else{
            bret = super.updateUI(cmdType, strData);
        }
        return bret;
    }

    @Override
    public void setImage(ImageView iv, Bitmap bmp) {
        iv.setImageBitmap(bmp);
        NMConfiguration conf = NMConfiguration.getInstance(this);
        File profilPhotoFile = new File(conf.getDnTempDirPath(), "grpprof");
        FileOutputStream fout = null;
        try {
            fout = new FileOutputStream(profilPhotoFile);
            bmp.compress(Bitmap.CompressFormat.JPEG, 100, fout);
            fout.flush();
            fout.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        mImageCaptureUri = Uri.fromFile(profilPhotoFile);
        try {
            setProfilePhoto(mImageCaptureUri);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends the message in the background while a spinner dialog blocks the screen. On success the
     * activity finishes; on cancel it stays open for another try.
     */
    public class _SMSSender extends AsyncTask<String, Void, Integer> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Storing the dialog in _progressDlg is what makes the Send button refuse a second
            // send while this task runs.
            _progressDlg = new ProgressDialog(NewMoimInputStep1Activity.this);
            _progressDlg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            _progressDlg.setMessage(getString(R.string.msg_common_sms_sending));
            _progressDlg.setIndeterminate(false);
            _progressDlg.show();
        }

        @Override
        protected Integer doInBackground(String... params) {

            String message = params[0];

            SmsManager smsManager = SmsManager.getDefault();
            // A message that SmsManager divides into more than one part is sent as multipart. The
            // parts are computed once and reused for every recipient.
            ArrayList<String> parts = smsManager.divideMessage(message);
            // A single part is sent with sendTextMessage using the original text, and parts is set
            // to null to mark that case.
            if(parts.size() < 2) {
                parts = null;
            }

            // One ContentValues is reused: body is set once, and address is overwritten for each
            // recipient before the insert. Each recipient therefore gets its own row in the sent
            // box.
            ContentValues values = new ContentValues();
            values.put("body",  message.toString());

            for (int i = 0; i < _addrItems.size(); i++) {
                if(parts != null) {
                    smsManager.sendMultipartTextMessage(_addrItems.get(i).getPhoneNum(), null, parts, null, null);
                }else {
                    smsManager.sendTextMessage(_addrItems.get(i).getPhoneNum(), null, message, null, null);
                }

                values.put("address",_addrItems.get(i).getPhoneNum());
                getContentResolver().insert(Uri.parse("content://sms/sent"), values);
            }

            // Always returns 0; onPostExecute does not look at the value.
            return 0;
        }

        @Override
        protected void onPostExecute(Integer val) {
            super.onPostExecute(val);
            // Dismiss is wrapped in try so a failure there cannot stop the screen from finishing.
            // _progressDlg is cleared only after a successful dismiss.
            if(_progressDlg != null){
                try{
                    _progressDlg.dismiss();
                    _progressDlg = null;
                }catch(Exception e){}
            }
            finish();
            findViewById(R.id.ctbar_btnright).setEnabled(true);
        }

        @Override
        protected void onCancelled() {
            // Clears the dialog the same way, but leaves the screen open and re-enables Send so
            // the user can try again.
            if(_progressDlg != null){
                try{
                    _progressDlg.dismiss();
                    _progressDlg = null;
                }catch(Exception e){}
            }
            findViewById(R.id.ctbar_btnright).setEnabled(true);
            super.onCancelled();
        }
    }
}

package com.melrenia.nearbig.setting;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Animatable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.webkit.URLUtil;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.melrenia.app.cropimage.CropImage;
import com.melrenia.nearbig.EzActivity;
import com.melrenia.nearbig.ImageDownloaderSetter;
import com.melrenia.nearbig.MoimListFragment;
import com.melrenia.nearbig.R;
import com.melrenia.nearbig.conf.NMConfiguration;
import com.melrenia.nearbig.data.BaseMember;
import com.melrenia.nearbig.data.BoardItem;
import com.melrenia.nearbig.data.MoimInfo;
import com.melrenia.nearbig.data.MoimSecKeysItem;
import com.melrenia.nearbig.db.MoimDBAdapter;
import com.melrenia.nearbig.listener.AsyncTaskerUIListener;
import com.melrenia.nearbig.listener.CustmDialogListener;
import com.melrenia.nearbig.listener.RefreshUIListener;
import com.melrenia.nearbig.manager.MoimDataManager;
import com.melrenia.nearbig.moim.MoimTools;
import com.melrenia.nearbig.worker.DoAuthTasker;
import com.melrenia.nearbig.worker.DoMoimNetWorker;
import com.melrenia.util.AndroidTools;
import com.melrenia.util.AppPermissionUtil;
import com.melrenia.util.ByteUtils;
import com.melrenia.util.RSATools;
import com.melrenia.util.ToolTip;
import java.io.File;
import java.util.ArrayList;

/**
 * Handles results from child screens in two modes: group settings when _moimInfo is set, and the
 * user's own profile when it is null.
 */
public class SettingProfileActivity extends EzActivity implements View.OnClickListener, AdapterView.OnItemClickListener,
        ImageDownloaderSetter, AsyncTaskerUIListener, CustmDialogListener, RefreshUIListener {
    private int REQUEST_WIFI_SELECT = 903;

    private MoimInfo _moimInfo = null;

    private Uri mImageCaptureUri;

    private ArrayList<BaseMember> addMemberList;
    private ArrayList<BaseMember> addedMemberNotRegister;

    // 추가 임시 위치 정보
    private double _tempLatitude = 999;
    /**
     * Both coordinates start at 999, beyond any real latitude (±90) or longitude (±180), to mean
     * no location chosen. The cancel path for request 44 tests latitude > 200 to detect this.
     */
    private double _tempLongitude = 999;
    private String _tempLocName = "";

    private ProgressDialog _progressDlg = null;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Re-registers this screen as the refresh listener on every returned result, in group mode
        // only.
        if (_moimInfo != null)
            NMConfiguration.getInstance(this).setRefreshListener(this);

        Log.d("setting", "onActivityResult:request:" + requestCode + " result:" + resultCode);

        if (requestCode == 68) {
            // 보안키 내보내기 - 디렉토리 선택 결과 처리
            if (resultCode == RESULT_OK) {
                String savePath = intent.getStringExtra("com.syravio.androidfilebrowser.directoryPathRet");
                // 디렉토리를 선택하고 파일명을 결정한다.
                savePath += File.separator + _moimInfo.getTitle().replaceAll(" ", "_") + ".nms";

                try {
                    boolean seckeyout = MoimTools.exportMoimSecureKeys(this,
                            NMConfiguration.getInstance(this).getUOPK(), _moimInfo.getGPK(), _moimInfo.getId(), savePath);

                    if (seckeyout)
                        showCustomDialog(1014, getString(R.string.lb_common_export_sucess));
                    else
                        showCustomDialog(1014, getString(R.string.lb_common_export_fail));
                } catch (Exception e) {
                    showCustomDialog(1014,
                            getString(R.string.lb_common_export_fail) + "(" + e.getMessage() + ")");
                }
            }
        } else if (requestCode == 69) {
            // 보안키 가져오기 - 파일 선택 후 _execMode 구분하여 처리
            if (resultCode == RESULT_OK) {
                ArrayList<String> afp = intent.getStringArrayListExtra("com.syravio.androidfilebrowser.filePathRet");
                // Exactly one selected file is needed; zero or several files are ignored without a
                // message.
                if (afp != null && afp.size() == 1) {
                    String filePath = afp.get(0);
                    try {
                        boolean seckeyout = MoimTools.importMoimSecureKeys(this,
                                NMConfiguration.getInstance(this).getUOPK(), _moimInfo.getGPK(), _moimInfo.getId(),
                                filePath);

                        if (seckeyout) {
                            // Reloads the group so getLastSecKeyItem below sees the keys just
                            // imported.
                            _moimInfo = MoimDataManager.getInstance(this).getMoimInfo(_moimInfo.getGPK());
                            // Only modes 500 and 503 enable an export button, and only when the
                            // last key's secret is longer than one byte.
                            if (_execMode == 500) {
                                // 모임설정 버튼 찾아 활성화
                                MoimSecKeysItem tempMoimSecKeysItem = _moimInfo.getLastSecKeyItem();
                                if (tempMoimSecKeysItem != null && tempMoimSecKeysItem.getSecretKey() != null
                                        && tempMoimSecKeysItem.getSecretKey().length > 1) {
                                    Button btnseckeyout = (Button) findViewById(R.id.btnseckeyout);
                                    btnseckeyout.setOnClickListener(this);
                                    btnseckeyout.setEnabled(true);
                                }
                            } else if (_execMode == 503) {
                                // 구성원 버튼 찾아 활성화
                                MoimSecKeysItem tempMoimSecKeysItem = _moimInfo.getLastSecKeyItem();
                                if (tempMoimSecKeysItem != null && tempMoimSecKeysItem.getSecretKey() != null
                                        && tempMoimSecKeysItem.getSecretKey().length > 1) {
                                    Button btn_member_seckeyout = (Button) findViewById(R.id.btn_member_seckeyout);
                                    btn_member_seckeyout.setOnClickListener(this);
                                    btn_member_seckeyout.setEnabled(true);
                                }
                            }

                            showCustomDialog(1014, getString(R.string.lb_common_import_sucess));
                            if (MoimListFragment.getInstance() != null)
                                MoimListFragment.getInstance().refreshUI(1);
                        } else
                            showCustomDialog(1014, getString(R.string.lb_common_import_fail));
                    } catch (Exception e) {
                        showCustomDialog(1014,
                                getString(R.string.lb_common_import_fail) + "(" + e.getMessage() + ")");
                    }
                }
            }
        }
        // WIFI 설정 화면 종료시 확인
        else if (requestCode == REQUEST_WIFI_SELECT) {
            CheckBox cbAddWifiInfo = (CheckBox) findViewById(R.id.cbAddWifiInfo);
            TextView tvAddWifiInfo = (TextView) findViewById(R.id.tvAddWifiInfo);
            if (resultCode == RESULT_OK) {
                String tempWifiSsid = null;
                String tempWifiBSsid = null;

                try {
                    // Any parse failure, such as a missing extra or an empty array, leaves both
                    // values null and is treated as no Wi-Fi. Only the first tag is used.
                    String[][] arrWifiTags = BoardItem.parseStringToWifiTagsArray(intent.getStringExtra("_wifiTags"));
                    tempWifiSsid = arrWifiTags[0][0];
                    tempWifiBSsid = arrWifiTags[0][1];
                } catch (Exception e) {
                }

                if (tempWifiSsid == null || tempWifiBSsid == null) {
                    cbAddWifiInfo.setTag(R.id.NearBig_TagKey0, null);
                    cbAddWifiInfo.setTag(R.id.NearBig_TagKey1, null);
                    cbAddWifiInfo.setChecked(false);
                    tvAddWifiInfo.setText(R.string.lb_wifi_info_add);
                } else {
                    // TagKey0 holds the BSSID and TagKey1 the SSID, the reverse of their order in
                    // the parsed array.
                    cbAddWifiInfo.setTag(R.id.NearBig_TagKey0, tempWifiBSsid);
                    cbAddWifiInfo.setTag(R.id.NearBig_TagKey1, tempWifiSsid);
                    tvAddWifiInfo.setText(getString(R.string.lb_wifi_info_add) + "(" + tempWifiSsid + ")");
                }
            } else {
                // On cancel the tags and label keep whatever they held before; only the check is
                // cleared.
                cbAddWifiInfo.setChecked(false);
            }
        }
        else if (requestCode == 100 || requestCode == 101 || requestCode == 102) {
            // Requests 100–102 refresh whatever the result code.
            refreshMoimInfo(true);
        } else if (requestCode == 1 && resultCode == RESULT_OK) {
            String tag = intent.getStringExtra("tag");
            String value = intent.getStringExtra("value");

            // 이름이나 메시지 네트워크 전송
            if (_moimInfo != null) {
                // 모임설정
                String mode = "1";
                // The server mode follows the edited field: "4" for addmemtype, "1" for title, "2"
                // for anything else (description). The local row is updated before the request is
                // sent.
                if (tag.equals("group_addmemtype")) {
                    mode = "4";
                    ContentValues upValues = new ContentValues();
                    upValues.put("addmemtype", Integer.valueOf(ToolTip.getIntValue(value)));
                    MoimDBAdapter.getInstance(this).updateAnyTable("Moim", "_id=" + _moimInfo.getId(), null, upValues);
                } else if (tag.equals("group_title")) {
                    mode = "1";
                    EditText etT = (EditText) findViewById(R.id.ed_phonenum);
                    etT.setText(value);
                    ContentValues upValues = new ContentValues();
                    upValues.put("title", value);
                    MoimDBAdapter.getInstance(this).updateAnyTable("Moim", "_id=" + _moimInfo.getId(), null, upValues);
                } else {
                    mode = "2";
                    EditText etM = (EditText) findViewById(R.id.et_message);
                    etM.setText(value);
                    ContentValues upValues = new ContentValues();
                    upValues.put("description", value);
                    MoimDBAdapter.getInstance(this).updateAnyTable("Moim", "_id=" + _moimInfo.getId(), null, upValues);
                }

                // From Honeycomb on, AsyncTask.execute runs tasks one at a time, so the thread
                // pool executor is used to run this alongside other tasks.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                    new DoMoimNetWorker(this, this, true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                            Integer.toString(105), _moimInfo.getGPK(), mode,
                            ByteUtils.toHexString(value.getBytes()));
                else
                    new DoMoimNetWorker(this, this, true).execute(Integer.toString(105),
                            _moimInfo.getGPK(), mode, ByteUtils.toHexString(value.getBytes()));
            } else {
                // profile
                String mode = "1";
                NMConfiguration conf = NMConfiguration.getInstance(this);
                // Mode "2" for smalltalk, "1" for anything else (user name). The in-memory config
                // and the config row are both updated before the server call.
                if (tag.equals("smalltalk")) {
                    mode = "2";
                    EditText etM = (EditText) findViewById(R.id.et_message);
                    etM.setText(value);
                    conf.setSmallTalk(value);
                    ContentValues upValues = new ContentValues();
                    upValues.put("smallTalk", value);
                    MoimDBAdapter.getInstance(this).updateConfigData(conf.getVersion(), upValues);
                } else {
                    EditText etN = (EditText) findViewById(R.id.et_name);
                    etN.setText(value);
                    conf.setUserName(value);
                    ContentValues upValues = new ContentValues();
                    upValues.put("userName", value);
                    MoimDBAdapter.getInstance(this).updateConfigData(conf.getVersion(), upValues);
                }
                new DoAuthTasker(this, this, true).execute(Integer.toString(15), mode,
                        ByteUtils.toHexString(value.getBytes()));
            }
        } else if ((requestCode == 10
                || requestCode == 11) && resultCode == RESULT_OK) {
            boolean bExistImage = false;

            if (requestCode == 10) {
                // 카메라 - 촬영 파일 존재 및 last uri 조회
                if (mImageCaptureUri != null)
                    bExistImage = (new File(mImageCaptureUri.getPath())).exists();

                // Falls back to the most recent captured image when the stored uri is null or its
                // file is missing.
                if (!bExistImage) {
                    mImageCaptureUri = AndroidTools.getLastCapturedUri(this);
                    // If the fallback file is also missing, bExistImage stays false and no crop
                    // screen opens.
                    bExistImage = (new File(mImageCaptureUri.getPath())).exists();
                }
            } else {
                // gallery
                if (intent == null)
                    return;

                mImageCaptureUri = intent.getData();

                // Resolves the gallery content uri to a file path through the DATA column. It is
                // then rewritten as a file uri so the crop screen gets a filesystem path.
                String[] proj = { MediaStore.Images.Media.DATA };
                Cursor actualimagecursor = getContentResolver().query(mImageCaptureUri, proj, null, null, null);

                int actual_image_column_index = actualimagecursor
                        .getColumnIndexOrThrow(MediaStore.Images.Media.DATA);

                actualimagecursor.moveToFirst();
                String img_path = actualimagecursor.getString(actual_image_column_index);

                actualimagecursor.close();
                File imgFile = new File(img_path);
                bExistImage = imgFile.exists();
                mImageCaptureUri = Uri.fromFile(imgFile);
            }

            /**
             * CROP 화면 활성
             */
            if (bExistImage) {
                Intent intentCrop = new Intent(this, CropImage.class);
                intentCrop.putExtra("image-path", mImageCaptureUri.getPath());

                try {
                    String url = "myprofile";
                    // Crop output always goes to the fixed file "myprofile" at the external
                    // storage root. mImageCaptureUri is replaced so request 33 reads that output.
                    // If this throws, the uri still points to the source, and save-path equals
                    // image-path.
                    File saveFile = new File(Environment.getExternalStorageDirectory(), url);
                    saveFile.createNewFile();
                    mImageCaptureUri = Uri.fromFile(saveFile);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                intentCrop.putExtra("save-path", mImageCaptureUri.getPath());

                /**
                 * CROP 화면에서 640 x 640으로 자른다.
                 */
                intentCrop.putExtra("outputX", 640);
                // Fixed 640 x 640 output with a 1:1 aspect ratio, scaling up smaller images.
                intentCrop.putExtra("outputY", 640);
                intentCrop.putExtra("aspectX", 1);
                intentCrop.putExtra("aspectY", 1);
                intentCrop.putExtra("scale", true);
                intentCrop.putExtra("scaleUpIfNeeded", true);
                intentCrop.putExtra("cropMode", 2);
                // The result returns as request 33, which reads mImageCaptureUri.
                startActivityForResult(intentCrop, 33);

            }
        }
        // Album선택
        else if (requestCode == 15 && resultCode == RESULT_OK) {
            String imgUrl = intent.getStringExtra("ezgallery.return.paths");
            final ImageView iv = (ImageView) findViewById(R.id.iv_profile);

            // Only network URLs are loaded; a local path or null leaves the image unchanged.
            if (imgUrl != null && URLUtil.isNetworkUrl(imgUrl)) {

                // byte 형태로 불러오기
                Glide.with(this).load(imgUrl).asBitmap().toBytes(Bitmap.CompressFormat.JPEG, 90)
                        .animate(R.anim.fade_in).diskCacheStrategy(DiskCacheStrategy.NONE)
                        .into(new SimpleTarget<byte[]>(1024, 1024) {

                                  @Override
                                  public void onResourceReady(byte[] inByte, GlideAnimation anim) {
                                      if (anim != null && anim instanceof Animatable)
                                          ((Animatable) anim).start();

                                      // byte 형태의 이미지를 bitmap으로
                                      Bitmap bitmap = BitmapFactory.decodeByteArray(inByte, 0, inByte.length);
                                      // target bitmap 설정
                                      setImage(iv, bitmap);
                                  }
                              }
                        );

            }
        }
        // CROP 결과
        else if (requestCode == 33 && resultCode == RESULT_OK) {
            try {
                // Failures here are only logged; the screen shows no message.
                setProfilePhoto(mImageCaptureUri, true);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // 초대할 멤버 선택 결과
        else if (resultCode == RESULT_OK
                && (requestCode == 4 || requestCode == 5)) {
            if (requestCode == 5) {
                // Request 5 returns "name:phone" strings; only the first two pieces of each split
                // are used. Entries for which getMember returns null are dropped.
                addMemberList = new ArrayList<BaseMember>();
                ArrayList<String> newItems = intent.getStringArrayListExtra("_retVal");
                for (int i = 0; i < newItems.size(); i++) {
                    String[] namephone = newItems.get(i).split(":");
                    BaseMember bm = getMember(namephone[0], namephone[1]);
                    if (bm != null)
                        addMemberList.add(bm);
                }
            } else {
                // Request 4 returns the member objects directly.
                addMemberList = intent.getParcelableArrayListExtra("_selItems");
            }

            StringBuilder sb = new StringBuilder();
            if (addMemberList != null && addMemberList.size() > 0) {
                int count = 0;

                // 이미 회원검색
                _progressDlg = new ProgressDialog(this);
                _progressDlg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                _progressDlg.setMessage(getString(R.string.msg_common_member_checking));
                _progressDlg.setIndeterminate(false);
                _progressDlg.show();

                if (addedMemberNotRegister == null)
                    addedMemberNotRegister = new ArrayList<BaseMember>();
                else
                    addedMemberNotRegister.clear();

                StringBuilder sbTargetSecret = new StringBuilder();
                // Seconds since the epoch, the unit compared against member._keyExpire.
                long curNows4Sec = System.currentTimeMillis() / 1000;
                MoimSecKeysItem tempMoimSecKeysItem = null;

                // A secret group needs a last key longer than one byte; without it the invitation
                // stops here and nothing is sent.
                if ("Y".equals(_moimInfo.isSecret)) {
                    // 모임키 검사 - 없으면 초대 불가 처리
                    tempMoimSecKeysItem = _moimInfo.getLastSecKeyItem();
                    if (tempMoimSecKeysItem == null || tempMoimSecKeysItem.getSecretKey() == null
                            || tempMoimSecKeysItem.getSecretKey().length <= 1) {
                        showCustomDialog(1014,
                                getString(R.string.msg_error_notexist_secretkey_groupinvite));
                        return;
                    }
                }

                // 회원검증
                MoimDBAdapter dba = MoimDBAdapter.getInstance(this);
                BaseMember member = null;
                for (int i = 0; i < addMemberList.size(); i++) {
                    member = addMemberList.get(i);
                    if (dba.isMoimMember(_moimInfo.getId(), member.getId())) {
                        // Existing group members are removed in place. Decrementing i keeps the
                        // next element from being skipped, and removed members add nothing to
                        // count or the string.
                        addMemberList.remove(i--);
                        continue;
                    }

                    // Builds "phone;hexName" entries joined by '%', e.g.
                    // "phoneA;hexA%phoneB;hexB", with no trailing separator.
                    if (count++ > 0)
                        sb.append("%");
                    sb.append(member.getPhoneNum()).append(";")
                            .append(ByteUtils.toHexString(member.getName().getBytes()));

                    // Unregistered members (UOPK <= 0) get no group key. A registered member gets
                    // one only in a secret group while their own key is unexpired.
                    if (member.getUOPK() <= 0)
                        addedMemberNotRegister.add(member);
                    else if ("Y".equals(_moimInfo.isSecret) && tempMoimSecKeysItem != null
                            && tempMoimSecKeysItem.getSecretKey() != null && member._keyExpire > curNows4Sec
                            && member._secureKey != null) {
                        // 회원의 보안키가 유효할 때만 모임키를 미리 암호화하여 전달 문자열을 만든다
                        String moimEncKey = RSATools.encodeMoimKey4Member(member._secureKey, member._keyExpire,
                                tempMoimSecKeysItem.getSecretKey(), tempMoimSecKeysItem.getSecretKeyVer());
                        // Each entry is "uopk;encKey;keyVer%". Unlike the member string, every
                        // entry including the last ends in '%', and an entry is skipped when
                        // encryption returns null.
                        if (moimEncKey != null)
                            sbTargetSecret.append(member.getUOPK()).append(";")
                                    .append(moimEncKey).append(";")
                                    .append(tempMoimSecKeysItem.getSecretKeyVer()).append("%");
                    }
                }

                // The cap counts only newly added people, e.g. 495 members plus 6 new gives 501
                // and nothing is sent.
                if (_moimInfo.getMemberCount() + count > 500) {
                    AndroidTools.showCustomDialog(this, 9001,
                            getString(R.string.msg_moim_maxuser, 500));
                } else {
                    String members = sb.toString();

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                        new DoMoimNetWorker(this, this, true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                                Integer.toString(121), _moimInfo.getGPK(), members, "0",
                                sbTargetSecret.toString());
                    else
                        new DoMoimNetWorker(this, this, true).execute(Integer.toString(121),
                                _moimInfo.getGPK(), members, "0", sbTargetSecret.toString());
                }
            }
        } else if (requestCode == 44) {
            if (resultCode == RESULT_OK) {
                // Missing extras fall back to 999, the no-location value.
                _tempLatitude = intent.getDoubleExtra("_selectLatitude", 999);
                _tempLongitude = intent.getDoubleExtra("_selectLongitude", 999);
                _tempLocName = intent.getStringExtra("_selectLocName");
                findViewById(R.id.tvShareLocation).setVisibility(View.VISIBLE);
                ((TextView) findViewById(R.id.tvShareLocation)).setText(_tempLocName);
            } else {
                // 위치 선택 취소의 경우 위치 추가 Check 해제
                if (_tempLatitude > 200) {
                    ((CheckBox) findViewById(R.id.cbShareLocation)).setChecked(false);
                    _tempLatitude = 999;
                    _tempLongitude = 999;
                    _tempLocName = "";
                }
            }

        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        if (requestCode == 60001) {

            // Re-checks both contact permissions directly instead of reading grantResults; the
            // address book step runs only when both are granted.
            boolean bWRITE_CONTACTS = AppPermissionUtil.checkSelfPermission(this,
                    Manifest.permission.WRITE_CONTACTS);

            boolean bREAD_CONTACTS = AppPermissionUtil.checkSelfPermission(this,
                    Manifest.permission.READ_CONTACTS);

            if (bWRITE_CONTACTS && bREAD_CONTACTS) {
                AppPermissionUtil.sendIntentCheckAddrbook(this);
            }
        }
    }
}

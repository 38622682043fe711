package com.melrenia.nearbig.setting;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.MediaStore;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;
import com.melrenia.app.CustomDialog;
import com.melrenia.nearbig.AddrbookSelectActivity;
import com.melrenia.nearbig.CallLogSelectActivity;
import com.melrenia.nearbig.EzActivity;
import com.melrenia.nearbig.FriendsInviteActivity;
import com.melrenia.nearbig.GroupMemberAdapter;
import com.melrenia.nearbig.ImageDownloaderSetter;
import com.melrenia.nearbig.R;
import com.melrenia.nearbig.conf.NMConfiguration;
import com.melrenia.nearbig.data.BaseMember;
import com.melrenia.nearbig.data.MoimInfo;
import com.melrenia.nearbig.data.MoimMember;
import com.melrenia.nearbig.data.MoimSecKeysItem;
import com.melrenia.nearbig.db.MoimDBAdapter;
import com.melrenia.nearbig.gallery.EzImagePickerNet;
import com.melrenia.nearbig.listener.AsyncTaskerUIListener;
import com.melrenia.nearbig.listener.CustmDialogListener;
import com.melrenia.nearbig.listener.RefreshUIListener;
import com.melrenia.nearbig.manager.MoimDataManager;
import com.melrenia.nearbig.protocol.ProtocolTools;
import com.melrenia.nearbig.worker.DoAuthTasker;
import com.melrenia.nearbig.worker.DoMoimNetWorker;
import com.melrenia.util.AndroidTools;
import com.melrenia.util.AppPermissionUtil;
import com.melrenia.util.ByteUtils;
import com.melrenia.util.NetUtils;
import com.melrenia.util.PropertyUtil;
import com.melrenia.util.RSATools;
import com.syravio.androidfilebrowser.FileBrowserActivity;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * This is the group and profile settings screen. A single onClick dispatches on view id, tag text
 * and view type, and builds the protocol parameters for DoMoimNetWorker.
 */
public class SettingProfileActivity extends EzActivity implements View.OnClickListener, AdapterView.OnItemClickListener, ImageDownloaderSetter, AsyncTaskerUIListener, CustmDialogListener, RefreshUIListener {
	/**
	 * When null, the screen edits the user's own profile. The photo actions then use
	 * NMConfiguration instead of a group row.
	 */
	private MoimInfo _moimInfo = null;

	private Uri mImageCaptureUri;
	/**
	 * 999 marks "no location", matching the "999;999" sent when sharing is turned off.
	 */
	private double _tempLatitude = 999.0D;
	private double _tempLongitude = 999.0D;
	private String _tempLocName = "";

	/**
	 * This holds the answer sent with protocol 201: 0 to join, 1 to reject.
	 */
	private int _pendMoimStatus;

	private MoimMember[] _checkedItems = null;

	/**
	 * This is true only after a change request has been started from the save button.
	 */
	private boolean _moimInfoChangeAfterClose = false;

	// 그룹멤버 어팁터
	private GroupMemberAdapter mAdapter;

	// 그룹멤버추가시 사용하는 다이얼로그 뷰
	private View mDlgViewInput;

	@Override
	public void onClick(View v) {
		// The branch order matters. Any Button not matched by id above btnSTF0 lands in the `v
		// instanceof Button` branch, so the btnSTF0 and llSTFZ0 branches below are reached only by
		// views that are not Buttons.
		if (v.getId() == R.id.btnseckeyin || v.getId() == R.id.btn_member_seckeyin) {
			// 보안키 파일 선택
			boolean bALBUM_LOAD = AppPermissionUtil.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE);
			boolean bALBUM_SAVE = AppPermissionUtil.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
			// Both storage permissions are needed. Missing ones are requested with code 0, and the
			// picker is not started.
			if ( bALBUM_LOAD && bALBUM_SAVE) {
				Intent fileIntent = new Intent("com.syravio.androidfilebrowser.SELECT_FILE_ACTION", null, this, FileBrowserActivity.class);
				fileIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				fileIntent.putExtra("_execMode", _execMode);
				fileIntent.putExtra("com.syravio.androidfilebrowser.selectType", 0);
				fileIntent.putExtra("com.syravio.androidfilebrowser.fileExtFilter", 100001);
				fileIntent.putExtra("com.syravio.androidfilebrowser.multiSelectType", 1);
				// The result for a selected key file returns on request 69.
				startActivityForResult(fileIntent, 69);
			} else {
				ArrayList<String> arrReqPermission = new ArrayList<String>();
				if (!bALBUM_LOAD) {
					arrReqPermission.add(Manifest.permission.READ_EXTERNAL_STORAGE);
				}
				if (!bALBUM_SAVE) {
					arrReqPermission.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
				}
				AppPermissionUtil.requestPermission(this, null, arrReqPermission.toArray(new String[0]), 0);
			}
		} else if (v.getId() == R.id.btnseckeyout || v.getId() == R.id.btn_member_seckeyout) {
			// 보안키 저장 폴더 선택
			boolean bALBUM_LOAD = AppPermissionUtil.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE);
			boolean bALBUM_SAVE = AppPermissionUtil.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
			if ( bALBUM_LOAD && bALBUM_SAVE) {
				Intent fileIntent = new Intent("com.syravio.androidfilebrowser.SELECT_DIRECTORY_ACTION", null, this, FileBrowserActivity.class);
				fileIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				fileIntent.putExtra("_execMode", _execMode);
				fileIntent.putExtra("com.syravio.androidfilebrowser.selectType", 0);
				fileIntent.putExtra("com.syravio.androidfilebrowser.fileExtFilter", 100000);
				// The result for a chosen folder returns on request 68.
				startActivityForResult(fileIntent, 68);
			} else {
				ArrayList<String> arrReqPermission = new ArrayList<String>();
				if (!bALBUM_LOAD) {
					arrReqPermission.add(Manifest.permission.READ_EXTERNAL_STORAGE);
				}
				if (!bALBUM_SAVE) {
					arrReqPermission.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
				}
				AppPermissionUtil.requestPermission(this, null, arrReqPermission.toArray(new String[0]), 0);
			}
		} else if (v.getId() == R.id.ctbar_btnright) {

			if (_execMode == 500) {
				// The save button is disabled to block a second submit. Every early return below
				// re-enables it, and so does the no-change default case.
				findViewById(R.id.ctbar_btnright).setEnabled(false);
				// 변경된 모임정보 설정한다.
				String title = ((EditText) findViewById(R.id.etGroupTitle)).getText().toString();

				// 그룹이름중복체크
				if (title.length() == 0) {
					String message = getString(R.string.lb_newmoim_msg);
					Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
					findViewById(R.id.ctbar_btnright).setEnabled(true);
					return;
				} else if (!title.equals(_moimInfo.getTitle())) {
					if (MoimDBAdapter.getInstance(this).isExistMoim(title)) {
						String message = getString(R.string.lb_newmoim_existsametitle);
						Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
						findViewById(R.id.ctbar_btnright).setEnabled(true);
						return;
					}
				}

				// The password length rule (4 to 32 after trim) applies only when search is on,
				// auto-confirm is off and password join is chosen. The untrimmed text is what gets
				// sent.
				if (((CheckBox) findViewById(R.id.cbIsSearch)).isChecked()) {
					if (!((CheckBox) findViewById(R.id.cbAutoConfirm)).isChecked()) {
						if (((CheckBox) findViewById(R.id.cbSearchJoinType)).isChecked()) {
							String sCheckPassWd = ((EditText) findViewById(R.id.etSharePass)).getText().toString();
							if (sCheckPassWd.trim().length() < 4 || sCheckPassWd.trim().length() > 32) {
								Toast.makeText(this, getString(R.string.msg_groupjoin_error_input_pw), Toast.LENGTH_SHORT).show();
								findViewById(R.id.ctbar_btnright).setEnabled(true);
								return;
							}

						}
					}

				}

				String memo = ((EditText) findViewById(R.id.et_message)).getText().toString();

				// chgMode and chgValue are parallel lists and must grow together. Each code is
				// paired with the hex form of its value's bytes in the platform default charset.
				ArrayList<String> chgMode = new ArrayList<String>();
				ArrayList<String> chgValue = new ArrayList<String>();

				if (!_moimInfo.getTitle().equals(title)) {
					chgMode.add("1");
					chgValue.add(ByteUtils.toHexString(title.getBytes()));
				}

				if (!_moimInfo.getMemo().equals(memo)) {
					chgMode.add("2");
					chgValue.add(ByteUtils.toHexString(memo.getBytes()));
				}

				// Location uses codes 9 (flag), 10 ("lat;lon") and 11 (place name). When sharing
				// is first enabled, all three are sent. When only the position moved, 10 and 11
				// are sent. The coordinates are compared with exact double equality.
				if (((CheckBox) findViewById(R.id.cbShareLocation)).isChecked()) {
					if (_moimInfo.hasGPS == 0) {
						chgMode.add("9");
						chgValue.add(ByteUtils.toHexString("1".getBytes()));
						chgMode.add("10");
						// The value is built by string concatenation of doubles, for example 37.5
						// and 127.0 become "37.5;127.0".
						chgValue.add(ByteUtils.toHexString((_tempLatitude + ";" + _tempLongitude).getBytes()));
						chgMode.add("11");
						chgValue.add(ByteUtils.toHexString(_tempLocName.getBytes()));
					} else if (_moimInfo.latitude != _tempLatitude || _moimInfo.longitude != _tempLongitude) {
						chgMode.add("10");
						chgValue.add(ByteUtils.toHexString((_tempLatitude + ";" + _tempLongitude).getBytes()));
						chgMode.add("11");
						chgValue.add(ByteUtils.toHexString(_tempLocName.getBytes()));
					}
				} else {
					// 체크해제된 경우는 위치정보를 지운다
					if (_moimInfo.hasGPS == 1) {
						chgMode.add("9");
						chgValue.add(ByteUtils.toHexString("0".getBytes()));
						chgMode.add("10");
						chgValue.add(ByteUtils.toHexString("999;999".getBytes()));
						chgMode.add("11");
						chgValue.add(ByteUtils.toHexString("".getBytes()));
					}
				}

				// 멤버추가허용정보 변경
				if (((CheckBox) findViewById(R.id.cbAddmemType)).isChecked()) {
					if (_moimInfo.addmemType != 1) {
						chgMode.add("4");
						chgValue.add(ByteUtils.toHexString("1".getBytes()));
					}
				} else {
					if (_moimInfo.addmemType != 0) {
						chgMode.add("4");
						chgValue.add(ByteUtils.toHexString("0".getBytes()));
					}
				}

				// wifi 정보를 저장
				Object tempWifiMac = ((CheckBox) findViewById(R.id.cbAddWifiInfo)).getTag(R.id.NearBig_TagKey0);
				// The MAC and SSID come from tags on cbAddWifiInfo. A missing or non-String tag
				// counts as "". A null stored value never equals "", so "" is then sent as a
				// change.
				String strWifiMac = "";
				if (tempWifiMac != null && tempWifiMac instanceof String)
					strWifiMac = (String) tempWifiMac;
				if (!strWifiMac.equals(_moimInfo.wifiMac)) {
					chgMode.add("13");
					chgValue.add(ByteUtils.toHexString(strWifiMac.getBytes()));
				}

				Object tempWifiSsid = ((CheckBox) findViewById(R.id.cbAddWifiInfo)).getTag(R.id.NearBig_TagKey1);
				String strWifiSsid = "";
				if (tempWifiSsid != null && tempWifiSsid instanceof String)
					strWifiSsid = (String) tempWifiSsid;
				if (!strWifiSsid.equals(_moimInfo.wifiSsid)) {
					chgMode.add("12");
					chgValue.add(ByteUtils.toHexString(strWifiSsid.getBytes()));
				}

				// isSearch //모임찾기 가능 여부. 값 : [0,1]
				// shareJoinType //공유자 가입 방식. 값: [1,2,3]
				// 1 : 공유자 승인 2 : 암호인증 3 : 자동 승인
				if (((CheckBox) findViewById(R.id.cbIsSearch)).isChecked()) {
					if (_moimInfo.allowSearch != 1) {
						chgMode.add("5");
						chgValue.add(ByteUtils.toHexString("1".getBytes()));
					}

					// 자동승인
					if (((CheckBox) findViewById(R.id.cbAutoConfirm)).isChecked()) {
						if (_moimInfo.shareJoinType != 3) {
							chgMode.add("6");
							chgValue.add(ByteUtils.toHexString("3".getBytes()));
							if (_moimInfo.shareJoinType == 2) {
								chgMode.add("7");
								chgValue.add(ByteUtils.toHexString("".getBytes()));
								chgMode.add("8");
								chgValue.add(ByteUtils.toHexString("".getBytes()));
							}
						}
					} // 암호인증
					else if (((CheckBox) findViewById(R.id.cbSearchJoinType)).isChecked()) {
						if (_moimInfo.shareJoinType != 2) {
							chgMode.add("6");
							chgValue.add(ByteUtils.toHexString("2".getBytes()));
							chgMode.add("7");
							chgValue.add(ByteUtils.toHexString(((EditText) findViewById(R.id.etSharePass)).getText().toString().getBytes()));
							chgMode.add("8");
							chgValue.add(ByteUtils.toHexString(((EditText) findViewById(R.id.etSharePassHint)).getText().toString().getBytes()));
						} else {
							// 암호/힌트만 변경된 경우
							if (!((EditText) findViewById(R.id.etSharePass)).getText().toString().equals(_moimInfo.sharePassword)) {
								chgMode.add("7");
								chgValue.add(ByteUtils.toHexString(((EditText) findViewById(R.id.etSharePass)).getText().toString().getBytes()));
							}
							if (!((EditText) findViewById(R.id.etSharePassHint)).getText().toString().equals(_moimInfo.sharePasswordHint)) {
								chgMode.add("8");
								chgValue.add(ByteUtils.toHexString(((EditText) findViewById(R.id.etSharePassHint)).getText().toString().getBytes()));
							}
						} // 공유자승인
					} else {
						if (_moimInfo.shareJoinType != 1) {
							chgMode.add("6");
							chgValue.add(ByteUtils.toHexString("1".getBytes()));
							if (_moimInfo.shareJoinType == 2) {
								chgMode.add("7");
								chgValue.add(ByteUtils.toHexString("".getBytes()));
								chgMode.add("8");
								chgValue.add(ByteUtils.toHexString("".getBytes()));
							}
						}
					}
				} else {
					if (_moimInfo.allowSearch != 0) {
						chgMode.add("5");
						chgValue.add(ByteUtils.toHexString("0".getBytes()));
						if (_moimInfo.shareJoinType != 1) {
							chgMode.add("6");
							chgValue.add(ByteUtils.toHexString("1".getBytes()));
							if (_moimInfo.shareJoinType == 2) {
								chgMode.add("7");
								chgValue.add(ByteUtils.toHexString("".getBytes()));
								chgMode.add("8");
								chgValue.add(ByteUtils.toHexString("".getBytes()));
							}
						}
					}
				}

				// Without a network, only the dialog is shown. The collected changes are dropped.
				if (!NetUtils.isNetworkAvailable(this)) {
					AndroidTools.showCustomDialog(this, 9001, getString(R.string.msg_checknetwork));
				} else {
					// Each code is added at most once per pass, so chgCnt is the number of changed
					// fields. Zero changes fall through to default, which only re-enables the
					// button and refreshes.
					int chgCnt = chgMode.size();
					int tempIdx = 0;

					DoMoimNetWorker moimWorker = new DoMoimNetWorker(this, this, true);

					// This is set before the request starts. The default case resets it because
					// nothing is sent.
					_moimInfoChangeAfterClose = true;

					// 변경항목마다 (항목코드, 값) 쌍을 순서대로 전달한다.
					switch (chgCnt) {
					case 1:
						int currenctProtocol = 105;
						// From Honeycomb on, AsyncTask.execute runs tasks one at a time on a
						// shared serial executor. THREAD_POOL_EXECUTOR lets this request run
						// alongside other tasks. Older versions only have execute.
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
							moimWorker.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[] { Integer.toString(currenctProtocol), _moimInfo.getGPK(), chgMode.get(tempIdx), chgValue.get(tempIdx++) });
						} else {
							moimWorker.execute(new String[] { Integer.toString(currenctProtocol), _moimInfo.getGPK(), chgMode.get(tempIdx), chgValue.get(tempIdx++) });
						}
						break;
					case 2:
						currenctProtocol = 105;
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
							moimWorker.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[] { Integer.toString(currenctProtocol), _moimInfo.getGPK(), chgMode.get(tempIdx), chgValue.get(tempIdx++),
									chgMode.get(tempIdx), chgValue.get(tempIdx++) });
						} else {
							moimWorker.execute(new String[] { Integer.toString(currenctProtocol), _moimInfo.getGPK(), chgMode.get(tempIdx), chgValue.get(tempIdx++), chgMode.get(tempIdx), chgValue.get(tempIdx++) });
						}
						break;
					case 3:
						currenctProtocol = 105;
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
							moimWorker.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[] { Integer.toString(currenctProtocol), _moimInfo.getGPK(), chgMode.get(tempIdx), chgValue.get(tempIdx++),
									chgMode.get(tempIdx), chgValue.get(tempIdx++), chgMode.get(tempIdx), chgValue.get(tempIdx++) });
						} else {
							moimWorker.execute(new String[] { Integer.toString(currenctProtocol), _moimInfo.getGPK(), chgMode.get(tempIdx), chgValue.get(tempIdx++), chgMode.get(tempIdx), chgValue.get(tempIdx++),
									chgMode.get(tempIdx), chgValue.get(tempIdx++) });
						}
						break;
					case 4:
						currenctProtocol = 105;
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
							moimWorker.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[] { Integer.toString(currenctProtocol), _moimInfo.getGPK(), chgMode.get(tempIdx), chgValue.get(tempIdx++),
									chgMode.get(tempIdx), chgValue.get(tempIdx++), chgMode.get(tempIdx), chgValue.get(tempIdx++), chgMode.get(tempIdx), chgValue.get(tempIdx++) });
						} else {
							moimWorker.execute(new String[] { Integer.toString(currenctProtocol), _moimInfo.getGPK(), chgMode.get(tempIdx), chgValue.get(tempIdx++), chgMode.get(tempIdx), chgValue.get(tempIdx++),
									chgMode.get(tempIdx), chgValue.get(tempIdx++), chgMode.get(tempIdx), chgValue.get(tempIdx++) });
						}
						break;
					case 5:
						currenctProtocol = 105;
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
							moimWorker.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[] { Integer.toString(currenctProtocol), _moimInfo.getGPK(), chgMode.get(tempIdx), chgValue.get(tempIdx++),
									chgMode.get(tempIdx), chgValue.get(tempIdx++), chgMode.get(tempIdx), chgValue.get(tempIdx++), chgMode.get(tempIdx), chgValue.get(tempIdx++), chgMode.get(tempIdx), chgValue.get(tempIdx++) });
						} else {
							moimWorker.execute(new String[] { Integer.toString(currenctProtocol), _moimInfo.getGPK(), chgMode.get(tempIdx), chgValue.get(tempIdx++), chgMode.get(tempIdx), chgValue.get(tempIdx++),
									chgMode.get(tempIdx), chgValue.get(tempIdx++), chgMode.get(tempIdx), chgValue.get(tempIdx++), chgMode.get(tempIdx), chgValue.get(tempIdx++) });
						}
						break;
					case 6:
						currenctProtocol = 105;
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
							moimWorker.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[] { Integer.toString(currenctProtocol), _moimInfo.getGPK(), chgMode.get(tempIdx), chgValue.get(tempIdx++),
									chgMode.get(tempIdx), chgValue.get(tempIdx++), chgMode.get(tempIdx), chgValue.get(tempIdx++), chgMode.get(tempIdx), chgValue.get(tempIdx++), chgMode.get(tempIdx), chgValue.get(tempIdx++),
									chgMode.get(tempIdx), chgValue.get(tempIdx++) });
						} else {
							moimWorker.execute(new String[] { Integer.toString(currenctProtocol), _moimInfo.getGPK(), chgMode.get(tempIdx), chgValue.get(tempIdx++), chgMode.get(tempIdx), chgValue.get(tempIdx++),
									chgMode.get(tempIdx), chgValue.get(tempIdx++), chgMode.get(tempIdx), chgValue.get(tempIdx++), chgMode.get(tempIdx), chgValue.get(tempIdx++), chgMode.get(tempIdx), chgValue.get(tempIdx++) });
						}
						break;
					case 7:
						currenctProtocol = 105;
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
							moimWorker.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[] { Integer.toString(currenctProtocol), _moimInfo.getGPK(), chgMode.get(tempIdx), chgValue.get(tempIdx++),
									chgMode.get(tempIdx), chgValue.get(tempIdx++), chgMode.get(tempIdx), chgValue.get(tempIdx++), chgMode.get(tempIdx), chgValue.get(tempIdx++), chgMode.get(tempIdx), chgValue.get(tempIdx++),
									chgMode.get(tempIdx), chgValue.get(tempIdx++), chgMode.get(tempIdx), chgValue.get(tempIdx++) });
						} else {
							moimWorker.execute(new String[] { Integer.toString(currenctProtocol), _moimInfo.getGPK(), chgMode.get(tempIdx), chgValue.get(tempIdx++), chgMode.get(tempIdx), chgValue.get(tempIdx++),
									chgMode.get(tempIdx), chgValue.get(tempIdx++), chgMode.get(tempIdx), chgValue.get(tempIdx++), chgMode.get(tempIdx), chgValue.get(tempIdx++), chgMode.get(tempIdx), chgValue.get(tempIdx++),
									chgMode.get(tempIdx), chgValue.get(tempIdx++) });
						}
						break;
					case 8:
						currenctProtocol = 105;
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
							moimWorker.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[] { Integer.toString(currenctProtocol), _moimInfo.getGPK(), chgMode.get(tempIdx), chgValue.get(tempIdx++),
									chgMode.get(tempIdx), chgValue.get(tempIdx++), chgMode.get(tempIdx), chgValue.get(tempIdx++), chgMode.get(tempIdx), chgValue.get(tempIdx++), chgMode.get(tempIdx), chgValue.get(tempIdx++),
									chgMode.get(tempIdx), chgValue.get(tempIdx++), chgMode.get(tempIdx), chgValue.get(tempIdx++), chgMode.get(tempIdx), chgValue.get(tempIdx++) });
						} else {
							moimWorker.execute(new String[] { Integer.toString(currenctProtocol), _moimInfo.getGPK(), chgMode.get(tempIdx), chgValue.get(tempIdx++), chgMode.get(tempIdx), chgValue.get(tempIdx++),
									chgMode.get(tempIdx), chgValue.get(tempIdx++), chgMode.get(tempIdx), chgValue.get(tempIdx++), chgMode.get(tempIdx), chgValue.get(tempIdx++), chgMode.get(tempIdx), chgValue.get(tempIdx++),
									chgMode.get(tempIdx), chgValue.get(tempIdx++), chgMode.get(tempIdx), chgValue.get(tempIdx++) });
						}
						break;
					case 9:
						currenctProtocol = 105;
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
							moimWorker.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[] { Integer.toString(currenctProtocol), _moimInfo.getGPK(), chgMode.get(tempIdx), chgValue.get(tempIdx++),
									chgMode.get(tempIdx), chgValue.get(tempIdx++), chgMode.get(tempIdx), chgValue.get(tempIdx++), chgMode.get(tempIdx), chgValue.get(tempIdx++), chgMode.get(tempIdx), chgValue.get(tempIdx++),
									chgMode.get(tempIdx), chgValue.get(tempIdx++), chgMode.get(tempIdx), chgValue.get(tempIdx++), chgMode.get(tempIdx), chgValue.get(tempIdx++), chgMode.get(tempIdx), chgValue.get(tempIdx++) });
						} else {
							moimWorker.execute(new String[] { Integer.toString(currenctProtocol), _moimInfo.getGPK(), chgMode.get(tempIdx), chgValue.get(tempIdx++), chgMode.get(tempIdx), chgValue.get(tempIdx++),
									chgMode.get(tempIdx), chgValue.get(tempIdx++), chgMode.get(tempIdx), chgValue.get(tempIdx++), chgMode.get(tempIdx), chgValue.get(tempIdx++), chgMode.get(tempIdx), chgValue.get(tempIdx++),
									chgMode.get(tempIdx), chgValue.get(tempIdx++), chgMode.get(tempIdx), chgValue.get(tempIdx++), chgMode.get(tempIdx), chgValue.get(tempIdx++) });
						}
						break;
					case 10:
						currenctProtocol = 105;
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
							moimWorker.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[] { Integer.toString(currenctProtocol), _moimInfo.getGPK(), chgMode.get(tempIdx), chgValue.get(tempIdx++),
									chgMode.get(tempIdx), chgValue.get(tempIdx++), chgMode.get(tempIdx), chgValue.get(tempIdx++), chgMode.get(tempIdx), chgValue.get(tempIdx++), chgMode.get(tempIdx), chgValue.get(tempIdx++),
									chgMode.get(tempIdx), chgValue.get(tempIdx++), chgMode.get(tempIdx), chgValue.get(tempIdx++), chgMode.get(tempIdx), chgValue.get(tempIdx++), chgMode.get(tempIdx), chgValue.get(tempIdx++),
									chgMode.get(tempIdx), chgValue.get(tempIdx++) });
						} else {
							moimWorker
									.execute(new String[] { Integer.toString(currenctProtocol), _moimInfo.getGPK(), chgMode.get(tempIdx), chgValue.get(tempIdx++), chgMode.get(tempIdx), chgValue.get(tempIdx++),
											chgMode.get(tempIdx), chgValue.get(tempIdx++), chgMode.get(tempIdx), chgValue.get(tempIdx++), chgMode.get(tempIdx), chgValue.get(tempIdx++), chgMode.get(tempIdx), chgValue.get(tempIdx++),
											chgMode.get(tempIdx), chgValue.get(tempIdx++), chgMode.get(tempIdx), chgValue.get(tempIdx++), chgMode.get(tempIdx), chgValue.get(tempIdx++), chgMode.get(tempIdx), chgValue.get(tempIdx++) });
						}
						break;
					case 11:
						currenctProtocol = 105;
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
							moimWorker.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[] { Integer.toString(currenctProtocol), _moimInfo.getGPK(), chgMode.get(tempIdx), chgValue.get(tempIdx++),
									chgMode.get(tempIdx), chgValue.get(tempIdx++), chgMode.get(tempIdx), chgValue.get(tempIdx++), chgMode.get(tempIdx), chgValue.get(tempIdx++), chgMode.get(tempIdx), chgValue.get(tempIdx++),
									chgMode.get(tempIdx), chgValue.get(tempIdx++), chgMode.get(tempIdx), chgValue.get(tempIdx++), chgMode.get(tempIdx), chgValue.get(tempIdx++), chgMode.get(tempIdx), chgValue.get(tempIdx++),
									chgMode.get(tempIdx), chgValue.get(tempIdx++), chgMode.get(tempIdx), chgValue.get(tempIdx++) });
						} else {
							moimWorker
									.execute(new String[] { Integer.toString(currenctProtocol), _moimInfo.getGPK(), chgMode.get(tempIdx), chgValue.get(tempIdx++), chgMode.get(tempIdx), chgValue.get(tempIdx++),
											chgMode.get(tempIdx), chgValue.get(tempIdx++), chgMode.get(tempIdx), chgValue.get(tempIdx++), chgMode.get(tempIdx), chgValue.get(tempIdx++), chgMode.get(tempIdx), chgValue.get(tempIdx++),
											chgMode.get(tempIdx), chgValue.get(tempIdx++), chgMode.get(tempIdx), chgValue.get(tempIdx++), chgMode.get(tempIdx), chgValue.get(tempIdx++), chgMode.get(tempIdx), chgValue.get(tempIdx++),
											chgMode.get(tempIdx), chgValue.get(tempIdx++) });
						}
						break;
					case 12:
						currenctProtocol = 105;
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
							moimWorker.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[] { Integer.toString(currenctProtocol), _moimInfo.getGPK(), chgMode.get(tempIdx), chgValue.get(tempIdx++),
									chgMode.get(tempIdx), chgValue.get(tempIdx++), chgMode.get(tempIdx), chgValue.get(tempIdx++), chgMode.get(tempIdx), chgValue.get(tempIdx++), chgMode.get(tempIdx), chgValue.get(tempIdx++),
									chgMode.get(tempIdx), chgValue.get(tempIdx++), chgMode.get(tempIdx), chgValue.get(tempIdx++), chgMode.get(tempIdx), chgValue.get(tempIdx++), chgMode.get(tempIdx), chgValue.get(tempIdx++),
									chgMode.get(tempIdx), chgValue.get(tempIdx++), chgMode.get(tempIdx), chgValue.get(tempIdx++), chgMode.get(tempIdx), chgValue.get(tempIdx++) });
						} else {
							moimWorker.execute(new String[] { Integer.toString(currenctProtocol), _moimInfo.getGPK(), chgMode.get(tempIdx), chgValue.get(tempIdx++), chgMode.get(tempIdx), chgValue.get(tempIdx++),
									chgMode.get(tempIdx), chgValue.get(tempIdx++), chgMode.get(tempIdx), chgValue.get(tempIdx++), chgMode.get(tempIdx), chgValue.get(tempIdx++), chgMode.get(tempIdx), chgValue.get(tempIdx++),
									chgMode.get(tempIdx), chgValue.get(tempIdx++), chgMode.get(tempIdx), chgValue.get(tempIdx++), chgMode.get(tempIdx), chgValue.get(tempIdx++), chgMode.get(tempIdx), chgValue.get(tempIdx++),
									chgMode.get(tempIdx), chgValue.get(tempIdx++), chgMode.get(tempIdx), chgValue.get(tempIdx++) });
						}
						break;
					case 13:
						currenctProtocol = 105;
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
							moimWorker.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[] { Integer.toString(currenctProtocol), _moimInfo.getGPK(), chgMode.get(tempIdx), chgValue.get(tempIdx++),
									chgMode.get(tempIdx), chgValue.get(tempIdx++), chgMode.get(tempIdx), chgValue.get(tempIdx++), chgMode.get(tempIdx), chgValue.get(tempIdx++), chgMode.get(tempIdx), chgValue.get(tempIdx++),
									chgMode.get(tempIdx), chgValue.get(tempIdx++), chgMode.get(tempIdx), chgValue.get(tempIdx++), chgMode.get(tempIdx), chgValue.get(tempIdx++), chgMode.get(tempIdx), chgValue.get(tempIdx++),
									chgMode.get(tempIdx), chgValue.get(tempIdx++), chgMode.get(tempIdx), chgValue.get(tempIdx++), chgMode.get(tempIdx), chgValue.get(tempIdx++), chgMode.get(tempIdx), chgValue.get(tempIdx++) });
						} else {
							moimWorker.execute(new String[] { Integer.toString(currenctProtocol), _moimInfo.getGPK(), chgMode.get(tempIdx), chgValue.get(tempIdx++), chgMode.get(tempIdx), chgValue.get(tempIdx++),
									chgMode.get(tempIdx), chgValue.get(tempIdx++), chgMode.get(tempIdx), chgValue.get(tempIdx++), chgMode.get(tempIdx), chgValue.get(tempIdx++), chgMode.get(tempIdx), chgValue.get(tempIdx++),
									chgMode.get(tempIdx), chgValue.get(tempIdx++), chgMode.get(tempIdx), chgValue.get(tempIdx++), chgMode.get(tempIdx), chgValue.get(tempIdx++), chgMode.get(tempIdx), chgValue.get(tempIdx++),
									chgMode.get(tempIdx), chgValue.get(tempIdx++), chgMode.get(tempIdx), chgValue.get(tempIdx++), chgMode.get(tempIdx), chgValue.get(tempIdx++) });
						}
						break;
					default:
						_moimInfoChangeAfterClose = false;
						findViewById(R.id.ctbar_btnright).setEnabled(true);
						refreshMoimInfo(false);
						break;
					}

				}
			}
		} else if (v.getId() == R.id.llSTF2) {
			// ..모임멤버 추가
			if ("_addGroupMember".equals(v.getTag())) {
				// The item order must match the cases 0 to 3 below.
				new AlertDialog.Builder(this).setItems(new String[] { getString(R.string.lb_fromoemaddrbook), getString(R.string.lb_common_directinput), getString(R.string.lb_targetshare_friends),
						getString(R.string.lb_cens_spa_callrecord) }, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.dismiss();
						// Contact permissions gate the address book and call log options and the
						// hint text of manual input. Missing ones are requested with code 60001.
						boolean bWRITE_CONTACTS = AppPermissionUtil.checkSelfPermission(SettingProfileActivity.this, Manifest.permission.WRITE_CONTACTS);
						boolean bREAD_CONTACTS = AppPermissionUtil.checkSelfPermission(SettingProfileActivity.this, Manifest.permission.READ_CONTACTS);

						switch (whichButton) {
						// 연락처에서 불러오기
						case 0:
							if (bWRITE_CONTACTS && bREAD_CONTACTS) {
								Intent it = new Intent(SettingProfileActivity.this, AddrbookSelectActivity.class);
								it.putExtra("_execMode", 30);
								it.addFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
								it.putExtra("_title", getString(R.string.lb_moim_memadd));
								it.putExtra("moimID", _moimInfo.getId());
								it.putExtra("_isGroupViewFirst", false);
								startActivityForResult(it, 4);
							} else {
								ArrayList<String> arrReqPermission = new ArrayList<String>();
								if (!bWRITE_CONTACTS) {
									arrReqPermission.add(Manifest.permission.WRITE_CONTACTS);
								}
								if (!bREAD_CONTACTS) {
									arrReqPermission.add(Manifest.permission.READ_CONTACTS);
								}
								AppPermissionUtil.requestPermission(SettingProfileActivity.this, null, arrReqPermission.toArray(new String[0]), 60001);
							}
							break;
						// 수기로 입력
						case 1:
							// The view is inflated anew for each dialog. The positive listener
							// reads from this field, so it always refers to the dialog last
							// opened.
							mDlgViewInput = getLayoutInflater().inflate(R.layout.moim_meminput_dlgview, null);
							CustomDialog.Builder customBuilder = new CustomDialog.Builder(SettingProfileActivity.this);
							customBuilder.setTitle(R.string.lb_common_directinput).setMessage(bWRITE_CONTACTS && bREAD_CONTACTS ? getString(R.string.lb_input_comment_addr) : null).setPositiveButton(R.string.lb_common_done, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									EditText edName = (EditText) mDlgViewInput.findViewById(R.id.edtMembName);
									EditText edPhone = (EditText) mDlgViewInput.findViewById(R.id.edtMembPhone);
									// 이름입력확인
									String name = edName.getText().toString();
									String phone = edPhone.getText().toString();

									if (name.length() == 0) {
										String message = getString(R.string.lb_input_name_req);
										Toast.makeText(SettingProfileActivity.this, message, Toast.LENGTH_SHORT).show();
									} else if (phone.length() == 0) {
										String message = getString(R.string.lb_input_phone_req);
										Toast.makeText(SettingProfileActivity.this, message, Toast.LENGTH_SHORT).show();
									} else if (NMConfiguration.getInstance(SettingProfileActivity.this).getPhoneNum().equals(phone)) {
										String message = getString(R.string.lb_input_errmsg_4);
										Toast.makeText(SettingProfileActivity.this, message, Toast.LENGTH_SHORT).show();
									} else {
										// The dialog is dismissed here only on valid input. The
										// fields are cleared first.
										dialog.dismiss();
										edName.setText("");
										edPhone.setText("");
										edName.requestFocus();
										BaseMember bm = getMember(name, phone);
										if (bm != null) {
											ArrayList<BaseMember> addrItems = new ArrayList<BaseMember>();
											addrItems.add(bm);
											Intent data = new Intent();
											data.putExtra("_selItems", addrItems);
											// The manual entry goes through the same request-4
											// "_selItems" path as the address book picker.
											onActivityResult(4, RESULT_OK, data);
										} else {
											String message = getString(R.string.lb_input_errmsg_5);
											Toast.makeText(SettingProfileActivity.this, message, Toast.LENGTH_SHORT).show();
										}
									}
								}
							}).setContentView(mDlgViewInput).setNegativeButton(R.string.lb_cancel, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int id) {
									dialog.cancel();
								}
							});
							Dialog dlgInput = customBuilder.create();
							dlgInput.show();
							break;
						// 공유자에서 선택
						case 2:
							Intent it = new Intent(SettingProfileActivity.this, AddrbookSelectActivity.class);
							it.putExtra("_execMode", 12);
							it.putExtra("_title", getString(R.string.lb_moim_memadd));
							it.putExtra("moimID", _moimInfo.getId());
							startActivityForResult(it, 4);
							break;
						// 통화기록에서 선택
						case 3:
							if (bWRITE_CONTACTS && bREAD_CONTACTS) {
								it = new Intent(SettingProfileActivity.this, CallLogSelectActivity.class);
								startActivityForResult(it, 5);
							} else {
								ArrayList<String> arrReqPermission = new ArrayList<String>();
								if (!bWRITE_CONTACTS) {
									arrReqPermission.add(Manifest.permission.WRITE_CONTACTS);
								}
								if (!bREAD_CONTACTS) {
									arrReqPermission.add(Manifest.permission.READ_CONTACTS);
								}
								AppPermissionUtil.requestPermission(SettingProfileActivity.this, null, arrReqPermission.toArray(new String[0]),
										60001);
							}
							break;
						default:
							break;
						}
					}
				}).create().show();

			} // ..SNS로 멤버 초대
			else if ("_addGroupMemberSns".equals(v.getTag())) {
				// A secret group needs a last secret key longer than one byte before inviting.
				// Otherwise dialog 1014 is shown and nothing starts.
				if ("Y".equals(_moimInfo.isSecret)) {
					// 서버에서 받은 비밀키가 있으면 이 모임의 모임원에 SNS로 초대할 수 있음(최종 비밀키버전의 비밀키 적용)
					MoimSecKeysItem tempMoimSecKeysItem = _moimInfo.getLastSecKeyItem();
					if (tempMoimSecKeysItem == null || tempMoimSecKeysItem.getSecretKey() == null || tempMoimSecKeysItem.getSecretKey().length <= 1) {
						showCustomDialog(1014, getString(R.string.msg_error_notexist_secretkey_groupinvite));
						return;
					}
				}
				// getIntent() returns this activity's own intent object, so the class, flags and
				// extras set here remain on it afterwards.
				Intent intent = getIntent();
				intent.setClass(this, FriendsInviteActivity.class);
				intent.putExtra("_execMode", 610);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.putExtra("moimInfo", _moimInfo);
				startActivityForResult(intent, 100);
			} // ..멤버가입거부
			else if ("_rejectGroupWaitJoinMember".equals(v.getTag())) {
				// The selection is kept in the field when each request is sent.
				_checkedItems = mAdapter.getCheckedItem();
				if (_checkedItems == null || _checkedItems.length == 0) {
					String message = getString(R.string.msg_error_select_target_none);
					Toast.makeText(SettingProfileActivity.this, message, Toast.LENGTH_SHORT).show();
				} else {
					// Reject entries have the form "UOPK;%", for example "12;%34;%". They are sent
					// with 226 and "1".
					StringBuilder sb = new StringBuilder();
					for (int idx = 0; idx < _checkedItems.length; idx++) {
						sb.append(_checkedItems[idx].getUOPK()).append(";%");
					}
					String targetUsers = sb.toString();
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
						new DoMoimNetWorker(this, this, true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[] { Integer.toString(226), _moimInfo.getGPK(), "1", targetUsers });
					} else {
						new DoMoimNetWorker(this, this, true).execute(new String[] { Integer.toString(226), _moimInfo.getGPK(), "1", targetUsers });
					}
				}
			}
		} else if (v.getTag() instanceof MoimMember) {
			// 이 모임모임원 정보 호출
			if (_moimInfo.getStatus() == MoimDBAdapter.MoimColumns.STATUS_ACCEPTED) {

				MoimSecKeysItem tempMoimSecKeysItem = null;

				if ("Y".equals(_moimInfo.isSecret)) {
					// 서버에서 받은 비밀키가 있으면 이 모임의 모임원에 초대할 수 있음(최종 비밀키버전의 비밀키 적용)
					tempMoimSecKeysItem = _moimInfo.getLastSecKeyItem();
					// This is the same secret-key requirement as for SNS invites. The item found
					// here is reused below for encryption.
					if (tempMoimSecKeysItem == null || tempMoimSecKeysItem.getSecretKey() == null || tempMoimSecKeysItem.getSecretKey().length <= 1) {
						showCustomDialog(1014, getString(R.string.msg_error_notexist_secretkey_groupinvite));
						return;
					}
				}
				MoimMember _frndsItem = (MoimMember) v.getTag();

				// A member with a UOPK above 0 already has an account and is invited through the
				// server with protocol 1121. Anyone else gets an SMS invitation.
				if (_frndsItem.getUOPK() > 0) {
					// 이미 가입된 멤버일경우 공유자로 초대를 서버에 요청한다.
					StringBuilder sbTarget = new StringBuilder();
					// The target is "phone;hexName%".
					sbTarget.append(_frndsItem.getPhoneNum()).append(";").append(ByteUtils.toHexString(_frndsItem.getName().getBytes())).append("%");

					StringBuilder sbTargetSecret = new StringBuilder();

					// Seconds, because _keyExpire is compared in seconds.
					long curNows4Sec = System.currentTimeMillis() / 1000;

					// The encrypted group key is attached only when the group is secret, a last
					// key exists, the member's key has not expired and the member has a public
					// key. Otherwise an empty secret string is sent.
					if ("Y".equals(_moimInfo.isSecret) && tempMoimSecKeysItem != null && tempMoimSecKeysItem.getSecretKey() != null && _frndsItem._keyExpire > curNows4Sec && _frndsItem._secureKey != null) {
						// 모임에 키가 있고, 멤버의 키가 유효기간 내라면 멤버의 공개키로 모임이 손유하고있는 비밀키를 암호하 처리함(신규멤버, 키변경발생이력)
						String moimEncKey = RSATools.encodeMoimKey4Member(_frndsItem._secureKey, _frndsItem._keyExpire, tempMoimSecKeysItem.getSecretKey(), tempMoimSecKeysItem.getSecretKeyVer());
						if (moimEncKey != null) {
							// UOPK;시크릿키(RSA인코딩);적용한 시크릿키버전%
							sbTargetSecret.append(_frndsItem.getUOPK()).append(";").append(moimEncKey).append(";").append(tempMoimSecKeysItem.getSecretKeyVer()).append("%");
						}
					}

					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
						new DoMoimNetWorker(this, this, true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
								new String[] { Integer.toString(1121), _moimInfo.getGPK(), sbTarget.toString(), "1", sbTargetSecret.toString() });
					} else {
						new DoMoimNetWorker(this, this, true).execute(new String[] { Integer.toString(1121), _moimInfo.getGPK(), sbTarget.toString(), "1",
								sbTargetSecret.toString() });
					}
				} else {
					String inviteMsg = ProtocolTools.getInviteMsgGroupJoin(this, _moimInfo);
					AndroidTools.sendSMSTO(this, _frndsItem.getPhoneNum(), inviteMsg);
				}
			}
		} else if (v instanceof Button) {
			// Buttons reaching here must carry a String tag. Unmatched commands do nothing.
			String _cmd = (String) v.getTag();
			// ..그룹가입
			if (_cmd.equals("_joinGroup")) {
				// Pending member data for the group is removed before the answer is sent.
				// _pendMoimStatus matches the third parameter, 0 to join and 1 to reject.
				_pendMoimStatus = 0;
				MoimDataManager.getInstance(this).deletePendingMoimMembersInfo(_moimInfo.getGPKLong());
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					new DoMoimNetWorker(this, this, true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[] { Integer.toString(201), _moimInfo.getGPK(), "0" });
				} else {
					new DoMoimNetWorker(this, this, true).execute(new String[] { Integer.toString(201), _moimInfo.getGPK(), "0" });
				}
			} else if (_cmd.equals("_rejectGroup")) { // ..그룹가입거부
				// This is the reject answer, so 1 is both the stored status and the sent
				// parameter.
				_pendMoimStatus = 1;
				MoimDataManager.getInstance(this).deletePendingMoimMembersInfo(_moimInfo.getGPKLong());
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					new DoMoimNetWorker(this, this, true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[] { Integer.toString(201), _moimInfo.getGPK(), "1" });
				} else {
					new DoMoimNetWorker(this, this, true).execute(new String[] { Integer.toString(201), _moimInfo.getGPK(), "1" });
				}
			} else if (_cmd.equals("_requestAdmin")) {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
					new DoMoimNetWorker(this, this, true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[] { Integer.toString(106), _moimInfo.getGPK() });
				else
					new DoMoimNetWorker(this, this, true).execute(new String[] { Integer.toString(106), _moimInfo.getGPK() });
			} else if (_cmd.equals("_changeGroupOwner")) {
				popupGroupOwnerSetter();
			} else if (_cmd.equals("_deleteGroup")) {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setMessage(R.string.msg_cens_spa_group_delete_ask).setNeutralButton(R.string.lb_common_delete, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
							new DoMoimNetWorker(SettingProfileActivity.this, SettingProfileActivity.this, true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[] { Integer.toString(102),
									_moimInfo.getGPK(), "2" });
						} else {
							new DoMoimNetWorker(SettingProfileActivity.this, SettingProfileActivity.this, true).execute(new String[] { Integer.toString(102), _moimInfo.getGPK(), "2" });
						}
					}
				}).setNegativeButton(R.string.lb_cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});
				builder.create().show();
			} else if (_cmd.equals("_withdrawGroup")) {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setMessage(R.string.msg_ask_withgraw_group).setNeutralButton(R.string.lb_withdraw, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
							new DoMoimNetWorker(SettingProfileActivity.this, SettingProfileActivity.this, true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[] { Integer.toString(202),
									_moimInfo.getGPK() });
						} else {
							new DoMoimNetWorker(SettingProfileActivity.this, SettingProfileActivity.this, true).execute(new String[] { Integer.toString(202), _moimInfo.getGPK() });
						}
					}
				}).setNegativeButton(R.string.lb_cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});
				builder.create().show();
			} else if (_cmd.equals("_addGroupMemberSns")) {
				if ("Y".equals(_moimInfo.isSecret)) {
					// 서버에서 받은 비밀키가 있으면 이 모임의 모임원에 SNS로 초대할 수 있음(최종 비밀키버전의 비밀키 적용)
					MoimSecKeysItem tempMoimSecKeysItem = _moimInfo.getLastSecKeyItem();
					if (tempMoimSecKeysItem == null || tempMoimSecKeysItem.getSecretKey() == null || tempMoimSecKeysItem.getSecretKey().length <= 1) {
						showCustomDialog(1014, getString(R.string.msg_error_notexist_secretkey_groupinvite));
						return;
					}
				}
				Intent intent = getIntent();
				intent.setClass(this, FriendsInviteActivity.class);
				intent.putExtra("_execMode", 610);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.putExtra("moimInfo", _moimInfo);
				startActivityForResult(intent, 100);
			} else if (_cmd.equals("_addGroupMember")) {
				// This variant starts the address book and call log pickers without a contact
				// permission check, and always shows the hint text.
				new AlertDialog.Builder(this).setItems(new String[] { getString(R.string.lb_fromoemaddrbook), getString(R.string.lb_common_directinput), getString(R.string.lb_targetshare_friends),
						getString(R.string.lb_cens_spa_callrecord) }, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.dismiss();
						switch (whichButton) {
						// 연락처에서 불러오기
						case 0:
							Intent it = new Intent(SettingProfileActivity.this, AddrbookSelectActivity.class);
							it.putExtra("_execMode", 30);
							it.addFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
							it.putExtra("_title", getString(R.string.lb_moim_memadd));
							it.putExtra("moimID", _moimInfo.getId());
							it.putExtra("_isGroupViewFirst", false);
							startActivityForResult(it, 4);
							break;
						// 수기로 입력
						case 1:
							mDlgViewInput = getLayoutInflater().inflate(R.layout.moim_meminput_dlgview, null);
							CustomDialog.Builder customBuilder = new CustomDialog.Builder(SettingProfileActivity.this);
							customBuilder.setTitle(R.string.lb_common_directinput).setMessage(getString(R.string.lb_input_comment_addr)).setPositiveButton(R.string.lb_common_done, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									EditText edName = (EditText) mDlgViewInput.findViewById(R.id.edtMembName);
									EditText edPhone = (EditText) mDlgViewInput.findViewById(R.id.edtMembPhone);
									// 이름입력확인
									String name = edName.getText().toString();
									String phone = edPhone.getText().toString();

									if (name.length() == 0) {
										String message = getString(R.string.lb_input_name_req);
										Toast.makeText(SettingProfileActivity.this, message, Toast.LENGTH_SHORT).show();
									} else if (phone.length() == 0) {
										String message = getString(R.string.lb_input_phone_req);
										Toast.makeText(SettingProfileActivity.this, message, Toast.LENGTH_SHORT).show();
									} else if (NMConfiguration.getInstance(SettingProfileActivity.this).getPhoneNum().equals(phone)) {
										String message = getString(R.string.lb_input_errmsg_4);
										Toast.makeText(SettingProfileActivity.this, message, Toast.LENGTH_SHORT).show();
									} else {
										dialog.dismiss();
										edName.setText("");
										edPhone.setText("");
										edName.requestFocus();
										BaseMember bm = getMember(name, phone);
										if (bm != null) {
											ArrayList<BaseMember> addrItems = new ArrayList<BaseMember>();
											addrItems.add(bm);
											Intent data = new Intent();
											data.putExtra("_selItems", addrItems);
											onActivityResult(4, RESULT_OK, data);
										} else {
											String message = getString(R.string.lb_input_errmsg_5);
											Toast.makeText(SettingProfileActivity.this, message, Toast.LENGTH_SHORT).show();
										}
									}
								}
							}).setContentView(mDlgViewInput).setNegativeButton(R.string.lb_cancel, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int id) {
									dialog.cancel();
								}
							});
							Dialog dlgInput = customBuilder.create();
							dlgInput.show();
							break;
						// 공유자에서 선택
						case 2:
							it = new Intent(SettingProfileActivity.this, AddrbookSelectActivity.class);
							it.putExtra("_execMode", 12);
							it.putExtra("_title", getString(R.string.lb_moim_memadd));
							it.putExtra("moimID", _moimInfo.getId());
							startActivityForResult(it, 4);
							break;
						// 통화기록에서 선택
						case 3:
							it = new Intent(SettingProfileActivity.this, CallLogSelectActivity.class);
							startActivityForResult(it, 5);
							break;
						default:
							break;
						}
					}
				}).create().show();
			}// ..멤버관리
			else if (_cmd.equals("_gotoMemberMgmt")) {
				// 멤버관리 호출
				Intent it = new Intent(this, SettingProfileActivity.class);
				// Member management reopens this activity in mode 501 with request 101. Join
				// approval uses mode 502 with request 102.
				it.putExtra("_execMode", 501);
				it.putExtra("moimInfo", _moimInfo);
				this.startActivityForResult(it, 101);
			} // .. 멤버가입승인관리
			else if (_cmd.equals("_gotoWaitJoinMemberMgmt")) {
				Intent it = new Intent(this, SettingProfileActivity.class);
				it.putExtra("_execMode", 502);
				it.putExtra("moimInfo", _moimInfo);
				this.startActivityForResult(it, 102);
			} else if (_cmd.equals("_cancelReqJoinGroup")) {
				// 가입요청 취소
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					// Protocol 221 with "1" and two empty fields cancels this user's join request.
					new DoMoimNetWorker(this, this, true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[] { Integer.toString(221), _moimInfo.getGPK(), "1", "", "" });
				} else {
					new DoMoimNetWorker(this, this, true).execute(new String[] { Integer.toString(221), _moimInfo.getGPK(), "1", "", "" });
				}
			}
		} else if (v.getId() == R.id.btnSTF0) {
			// ..멤버가입승인
			if ("_acceptGroupWaitJoinMember".equals(v.getTag())) {
				_checkedItems = mAdapter.getCheckedItem();
				if (_checkedItems == null || _checkedItems.length == 0) {
					String message = getString(R.string.msg_error_select_target_none);
					Toast.makeText(SettingProfileActivity.this, message, Toast.LENGTH_SHORT).show();
				} else {
					StringBuilder sbTargetSecret = new StringBuilder();

					long curNows4Sec = System.currentTimeMillis() / 1000;

					for (int idx = 0; idx < _checkedItems.length; idx++) {
						// Accept entries have the form "UOPK;encKey%" when the group key can be
						// encrypted for the member, and "UOPK;%" otherwise. Every checked member
						// is always listed, and unlike 1121 no key version is included.
						if (_checkedItems[idx].getUOPK() > 0 && "Y".equals(_moimInfo.isSecret) && _moimInfo.getLastSecKeyItem() != null && _moimInfo.getLastSecKeyItem().getSecretKey() != null && _checkedItems[idx]._keyExpire > curNows4Sec && _checkedItems[idx]._secureKey != null) {
							// 모임에 키가 있고, 멤버의 키가 유효기간 내라면 멤버의 공개키로 모임이 손유하고있는 비밀키를 암호하 처리함(신규멤버, 키변경발생이력)
							String moimEncKey = RSATools.encodeMoimKey4Member(_checkedItems[idx]._secureKey, _checkedItems[idx]._keyExpire, _moimInfo.getLastSecKeyItem().getSecretKey(), _moimInfo.getLastSecKeyItem().getSecretKeyVer());
							if (moimEncKey != null) {
								// UOPK;시크릿키(RSA인코딩)%
								sbTargetSecret.append(_checkedItems[idx].getUOPK()).append(";").append(moimEncKey).append("%");
							} else {
								sbTargetSecret.append(_checkedItems[idx].getUOPK()).append(";").append("%");
							}
						} else {
							sbTargetSecret.append(_checkedItems[idx].getUOPK()).append(";").append("%");
						}
					}

					// For example, members 12 (key encrypted) and 34 (no key) give
					// "12;<enc>%34;%". Protocol 226 with "0" accepts, and with "1" rejects.
					String targetUsers = sbTargetSecret.toString();
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
						new DoMoimNetWorker(this, this, true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[] { Integer.toString(226), _moimInfo.getGPK(), "0", targetUsers });
					} else {
						new DoMoimNetWorker(this, this, true).execute(new String[] { Integer.toString(226), _moimInfo.getGPK(), "0", targetUsers });
					}
				}
			} // ..멤버삭제
			else if ("_deleteGroupMember".equals(v.getTag())) {
				_checkedItems = mAdapter.getCheckedItem();
				if (_checkedItems == null || _checkedItems.length == 0) {
					String message = getString(R.string.msg_error_select_target_none);
					Toast.makeText(SettingProfileActivity.this, message, Toast.LENGTH_SHORT).show();
				} else {
					StringBuilder sb = new StringBuilder();
					for (int idx = 0; idx < _checkedItems.length; idx++) {
						// Delete entries have the form "UOPK;phone%", sent with protocol 122.
						sb.append(_checkedItems[idx].getUOPK()).append(";").append(_checkedItems[idx].getPhoneNum()).append("%");
					}
					String targetUsers = sb.toString();
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
						new DoMoimNetWorker(this, this, true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[] { Integer.toString(122), _moimInfo.getGPK(), targetUsers });
					} else {
						new DoMoimNetWorker(this, this, true).execute(new String[] { Integer.toString(122), _moimInfo.getGPK(), targetUsers });
					}
				}
			}
		} else if (v.getId() == R.id.iv_profile) {
			// 내 모임인 경우에는 사진변경 대화상자로 전환한다.
			if (_moimInfo == null || ((_moimInfo.getOwnerUOPK() == NMConfiguration.getInstance(this).getUOPK()))) {
				// 사진선택팝업출력한다.
				String[] items = { getString(R.string.lb_common_photoalbum), getString(R.string.lb_common_camera), getString(R.string.lb_common_proposeimage), getString(R.string.lb_common_delete) };
				AlertDialog.Builder ab = new AlertDialog.Builder(this);
				ab.setTitle(R.string.lb_cens_spa_photo_select);
				ab.setItems(items, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						boolean bALBUM_LOAD = AppPermissionUtil.checkSelfPermission(SettingProfileActivity.this, Manifest.permission.READ_EXTERNAL_STORAGE);
						boolean bALBUM_SAVE = AppPermissionUtil.checkSelfPermission(SettingProfileActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
						boolean bCAMERA = AppPermissionUtil.checkSelfPermission(SettingProfileActivity.this, Manifest.permission.CAMERA);
						switch (whichButton) {
						case 0:
							// Picking from the album needs read and write storage. Missing ones
							// are requested with code 0.
							if ( bALBUM_LOAD && bALBUM_SAVE) {
								_bUserRequestedAction = true;
								Intent pickIntent = new Intent(Intent.ACTION_PICK);
								pickIntent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "vnd.android.cursor.dir/image");
								startActivityForResult(pickIntent, 11);
							} else {
								ArrayList<String> arrReqPermission = new ArrayList<String>();
								if (!bALBUM_LOAD) {
									arrReqPermission.add(Manifest.permission.READ_EXTERNAL_STORAGE);
								}
								if (!bALBUM_SAVE) {
									arrReqPermission.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
								}
								AppPermissionUtil.requestPermission(SettingProfileActivity.this, null, arrReqPermission.toArray(new String[0]), 0);
							}
							break;
						case 1:
							if (bALBUM_LOAD && bALBUM_SAVE && bCAMERA) {
								_bUserRequestedAction = true;
								// The name has the form profilethumb_<yyyyMMdd_HHmmss>.jpg, so
								// each capture gets its own file down to the second.
								String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
								String url = "profilethumb_" + timeStamp + ".jpg";
								mImageCaptureUri = Uri.fromFile(new File(NMConfiguration.getInstance(SettingProfileActivity.this).getNearFileTmpPath(), url));
								// The path is also written to properties, because the field is
								// lost if the activity is recreated while the camera is open.
								PropertyUtil.getInstance(SettingProfileActivity.this).setProperty("profileCaptureUri", mImageCaptureUri.getPath());
								Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
								intent.putExtra(MediaStore.EXTRA_OUTPUT, mImageCaptureUri);
								// The camera writes to EXTRA_OUTPUT rather than returning a
								// bitmap.
								intent.putExtra("return-data", false);
								startActivityForResult(intent, 10);
							} else {
								ArrayList<String> arrReqPermission = new ArrayList<String>();
								if (!bALBUM_LOAD) {
									arrReqPermission.add(Manifest.permission.READ_EXTERNAL_STORAGE);
								}
								if (!bALBUM_SAVE) {
									arrReqPermission.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
								}
								if (!bCAMERA) {
									arrReqPermission.add(Manifest.permission.CAMERA);
								}
								AppPermissionUtil.requestPermission(SettingProfileActivity.this, null, arrReqPermission.toArray(new String[0]), 0);
							}
							break;
						case 2:
							// 기본영상중선택기능 호출
							Intent intent = new Intent(SettingProfileActivity.this, EzImagePickerNet.class);
							startActivityForResult(intent, 15);

							break;
						case 3:
							// For a group, the local photo, the Moim row and the image are reset
							// first, then 105 code "3" is sent. For the user's own profile, the
							// configuration is reset and protocol 15 is sent.
							if (_moimInfo != null) {
								if (_moimInfo.getPhotoid() > 0) {
									// 진짜 이미지를 삭제한다.
									MoimDBAdapter moimDB = MoimDBAdapter.getInstance(SettingProfileActivity.this);
									moimDB.deletePhoto(_moimInfo.getPhotoid());
								}
								_moimInfo.setPhotoid(0);

								ContentValues upValues = new ContentValues();
								upValues.put("photoID", 0);

								MoimDBAdapter.getInstance(SettingProfileActivity.this).updateAnyTable("Moim", "_id=" + _moimInfo.getId(), null, upValues);

								((ImageView) findViewById(R.id.iv_profile)).setImageResource(R.drawable.photo);
								if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
									new DoMoimNetWorker(SettingProfileActivity.this, SettingProfileActivity.this, true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
											new String[] { Integer.toString(105), _moimInfo.getGPK(), "3", ByteUtils.toHexString(null) });
								} else {
									new DoMoimNetWorker(SettingProfileActivity.this, SettingProfileActivity.this, true).execute(new String[] { Integer.toString(105), _moimInfo.getGPK(), "3",
											ByteUtils.toHexString(null) });
								}
							} else {
								NMConfiguration conf = NMConfiguration.getInstance(SettingProfileActivity.this);
								if (conf.getProfilePhoto() > 0) {
									// 진짜 이미지를 삭제한다.
									MoimDBAdapter moimDB = MoimDBAdapter.getInstance(SettingProfileActivity.this);
									moimDB.deletePhoto(conf.getProfilePhoto());
								}
								conf.setProfilePhoto(0);

								ContentValues upValues = new ContentValues();
								upValues.put("profilePhoto", 0);

								MoimDBAdapter.getInstance(SettingProfileActivity.this).updateConfigData(conf.getVersion(), upValues);

								((ImageView) findViewById(R.id.iv_profile)).setImageResource(R.drawable.photo);
								if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
									new DoMoimNetWorker(SettingProfileActivity.this, SettingProfileActivity.this, true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
											new String[] { Integer.toString(15), "3", "", "N" });
								} else {
									// Before Honeycomb, the profile photo delete runs through
									// DoAuthTasker with the same parameters.
									new DoAuthTasker(SettingProfileActivity.this, SettingProfileActivity.this, true).execute(new String[] { Integer.toString(15), "3", "",
											"N" });
								}
							}
							break;
						}
						dialog.dismiss();
					}
				});
				Dialog dlg = ab.create();
				dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {
					}
				});
				dlg.show();
			}
		} else if (v.getId() == R.id.llSTFZ0) {
			String _cmd = (String) v.getTag();
			if (_cmd.equals("_gotoWaitJoinMemberMgmt")) {
				Intent it = new Intent(this, SettingProfileActivity.class);
				it.putExtra("_execMode", 502);
				it.putExtra("moimInfo", _moimInfo);
				this.startActivityForResult(it, 102);
			}
		} else {
			// 항목값 편집화면 호출
			String tag = (String) v.getTag();
			String value = ((EditText) v).getText().toString();
			Intent it = new Intent(this, SettingProfileSetActivity.class);
			it.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			if (_moimInfo != null) {
				it.putExtra("moimInfo", _moimInfo);
			}
			it.putExtra("tag", tag);
			it.putExtra("value", value);
			startActivityForResult(it, 1);
		}
	}

}

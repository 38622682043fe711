/*
 * Lets a user enter a phone number and choose a path to authenticate: new user, login, or previous
 * user. onCreate orients the screen and takes any AccountInfo passed in. If none arrives, it
 * preselects the country for the device locale and may prefill the number from the SIM line
 * number. _curHpInfo is filled by the spinner listener and by onClick, and is passed along in
 * every outgoing intent. Login and previous-user both open AuthTerms in mode 51 for a result;
 * onActivityResult then forwards its _certNum to AuthLogin or AuthChangeNum. onResume asks once
 * for READ_PHONE_STATE, and onRequestPermissionsResult either restarts the app or shuts it down.
 */
package com.melrenia.nearbig.auth;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.melrenia.app.CustomDialog;
import com.melrenia.nearbig.EzActivity;
import com.melrenia.nearbig.NeMoimActivity;
import com.melrenia.nearbig.R;
import com.melrenia.nearbig.conf.NMConfiguration;
import com.melrenia.nearbig.db.MoimDBAdapter;
import com.melrenia.util.AppPermissionUtil;
import com.melrenia.util.AppRestartUtil;
import com.melrenia.util.EzAddrUtil;
import com.melrenia.util.EzCountryCodeUtil;

import java.util.Locale;

public class AuthMain extends EzActivity implements AuthDefines, View.OnClickListener {

    // 약관/인증 화면 결과를 받기 위한 요청 코드
    private final int RC_LOGIN = 100;
    /**
     * Both the login and previous-user buttons start AuthTerms with identical extras, so only this
     * request code tells onActivityResult to open AuthChangeNum instead of AuthLogin.
     */
    private final int RC_CHANGE_PH = 101;

    //custom Dialog ID
    private static final int DIALOG_ID_ERRMSG = 9001;
    /**
     * Set just before showCustomDialog(DIALOG_ID_ERRMSG), which reads it as the dialog message.
     */
    private String _dlgMessage = "";

    /**
     * Shared state for the whole screen: the intent, the spinner listener and onClick each write
     * into it before it is sent on in each outgoing intent.
     */
    AccountInfo _curHpInfo = new AccountInfo();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // => 설정된 화면 모드에 따라 Activity 방향 지정
        NMConfiguration conf = NMConfiguration.getInstance(this);
        // Screen mode 1 gives portrait, 2 gives landscape, and any other value follows the sensor;
        // this is set before super.onCreate.
        if(conf.getScreenMode() == 1) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else if(conf.getScreenMode() == 2) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        }

        super.onCreate(savedInstanceState);
        setContentView(R.layout.auth_main);
        
        // [JIIN API] 최초 조회 우선 조회 트리거 발생
        NMConfiguration.getInstance(this).setJiin1stQueryNeed();

        // 이전 Activity로 부터 받은 값 설정
        AccountInfo hp = getIntent().getParcelableExtra("_phoneInfo");
        // A passed-in AccountInfo replaces the empty default, so its country index and phone are
        // restored below and the SIM lookup is skipped.
        if (hp != null) {
            _curHpInfo = hp;
        }

        // 버튼 핸들러 설정
        Button btnNewUser = (Button)findViewById(R.id.btnNewUser);
        btnNewUser.setOnClickListener(this);

        Button btnLogin = (Button)findViewById(R.id.btnLogin);
        btnLogin.setOnClickListener(this);


        Button btnPrevUser = (Button)findViewById(R.id.btnPrevUser);
        btnPrevUser.setOnClickListener(this);

        // 국가 번호를 가져와서, 국가코드 Adapter에 설정한다.
        String countrycode = Locale.getDefault().getCountry();

        // 국가코드 설정
        EzCountryCodeUtil.CountryCodeAdapter ccAdapter = EzCountryCodeUtil.getCountryCodeAdapter(this);
        // Without incoming phone info, preselects the spinner entry for the device locale's country, e.g. "KR".
        if (hp == null) {
            _curHpInfo._selectedIndexCC = ccAdapter.getPositionByCountryCode(countrycode);
        }

        Spinner spPhoneCountry = (Spinner)findViewById(R.id.spPhoneCountry);
        spPhoneCountry.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
                // Keeps only the text after the first '+'; for an item "KR +82", sepi is 4 and the
                // code becomes "82". With no '+', sepi is 0 and the whole item is kept.
                String cc = (String) parent.getSelectedItem();
                int sepi = cc.indexOf("+") + 1;

                _curHpInfo._phoneCountryCode = cc.substring(sepi);
                _curHpInfo._selectedIndexCC = position;
            }

            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // The listener is attached before the adapter, so the country code comes only from the
        // spinner's selected item and is never set directly here.
        spPhoneCountry.setAdapter(ccAdapter);
        spPhoneCountry.setSelection(_curHpInfo._selectedIndexCC);

        //  전화번호 설정
        EditText edPhone = (EditText)findViewById(R.id.edPhone);
        if (_curHpInfo._phone == null) {
            TelephonyManager telManager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
            String phone = null;
            // Without the permission, phone stays null and the field is left empty.
            if(AppPermissionUtil.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE)) {
                phone = telManager.getLine1Number();
            }

            // If getCallingCode returns "82", callingCode is "+82".
            String callingCode = "+" + EzCountryCodeUtil.getCallingCode(countrycode);
            if (phone != null) {
                // For "+821012345678", the prefix "+82" is stripped to "1012345678" and the
                // leading zero is restored as "01012345678". A number without this prefix is shown
                // unchanged.
                if (phone.startsWith(callingCode)) {
                    phone = phone.substring(callingCode.length());

                    // 국내, 일본인 경우, 첫번째 번호가 0이 빠지므로 다시 추가해 준다.
                    if ("+82".equals(callingCode) || "+81".equals(callingCode)) {
                        phone = "0" + phone;
                    }
                }
            } else {
                phone = "";
            }
            edPhone.setText(phone);
        } else {
            edPhone.setText(_curHpInfo._phone);
        }

        // MoimDB 레코드 유무 체크, 안이 비어 있는 레코드 제거 처리
        MoimDBAdapter.getInstance(this).checkValidity();
    }


    public void onClick(View v) {

        // 전화번호 기본 검사
        EditText edPhone= (EditText)findViewById(R.id.edPhone);

        // The typed number is normalized with the spinner's country code on every click, before
        // the button is checked, so each path gets the same converted number.
        _curHpInfo._phone = EzAddrUtil.convertOutphoneToInphone(edPhone.getText().toString(), _curHpInfo._phoneCountryCode);

        // An empty result shows the error dialog and starts no screen.
        if (_curHpInfo._phone.length() < 1) {
            edPhone.requestFocus();
            _dlgMessage = getString(R.string.lb_auth_errmsg1);
            showCustomDialog(DIALOG_ID_ERRMSG);

            return;
        }

        // The new-user path passes no _viewMode, so AuthTerms runs in its default mode 0. This
        // screen finishes, and AuthTerms' back handling opens it again.
        if (v.getId() == R.id.btnNewUser) {
            Intent it = new Intent(this, AuthTerms.class);
            it.putExtra("_phoneInfo", _curHpInfo);
            startActivity(it);
            finish();
        } else if (v.getId() == R.id.btnLogin) {
            Intent it = new Intent(this, AuthTerms.class);
            it.putExtra("_viewMode", 51);
            it.putExtra("_phoneInfo", _curHpInfo);

            startActivityForResult(it, RC_LOGIN);
        } else if (v.getId() == R.id.btnPrevUser) {
            // 먼저 인증 코드를 받은 후, AuthChangeNum을 실행하거라.
            Intent it = new Intent(this, AuthTerms.class);
            it.putExtra("_viewMode", 51);
            it.putExtra("_phoneInfo", _curHpInfo);
            startActivityForResult(it, RC_CHANGE_PH);
        }
    }

    // 인증번호를 넘겨받은 후, 요청에 맞는 화면으로 이동한다.
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Canceled or other results are ignored, leaving the user on this screen.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == RC_LOGIN) {
                // AuthLogin 화면으로 Transition 해준다.
                Intent it = new Intent(this, AuthLogin.class);

                it.putExtra("_phoneInfo", _curHpInfo);
                // The certification number comes from the data that AuthTerms forwards unchanged
                // from AuthCertNum.
                it.putExtra("_certNum", data.getStringExtra("_certNum"));
                startActivity(it);
                finish();
            } else if (requestCode == RC_CHANGE_PH) {
                // AuthChangeNum 화면으로 Transition
                Intent it = new Intent(this, AuthChangeNum.class);
                it.putExtra("_phoneInfo", _curHpInfo);
                it.putExtra("_certNum", data.getStringExtra("_certNum"));
                startActivity(it);
                finish();
            }
        }
    }


    /**
     * Only DIALOG_ID_ERRMSG sets a title, message and button; any other id reaches create().show()
     * with the builder unset.
     */
    protected void showCustomDialog(int id) {
        CustomDialog.Builder customBuilder = new CustomDialog.Builder(this);

        switch (id) {

            case DIALOG_ID_ERRMSG:
                customBuilder
                        .setTitle(R.string.lb_usercertification_title)
                        .setMessage(_dlgMessage)
                        .setPositiveButton(R.string.lb_common_done, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                dialog.dismiss();
                            }
                        });
                break;

            default:
                break;

        }

        customBuilder.create().show();
    }

    /**
     *  생명주기
     */
    private boolean _isReqAppPermissionReadPhoneState = false;
    /**
     * The flag makes the permission request go out at most once while the permission is missing,
     * even though onResume runs again after the system dialog closes. Only a grant resets it.
     */
    @Override
    protected void onResume() {
        super.onResume();
        boolean bREAD_PHONE_STATE = AppPermissionUtil.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE);
        if(!bREAD_PHONE_STATE) {
            // application 권한 체크
            if(!_isReqAppPermissionReadPhoneState) {
                String[] per = new String[1];
                per[0] = Manifest.permission.READ_PHONE_STATE;
                // Request code 10000 is the value onRequestPermissionsResult matches.
                AppPermissionUtil.requestPermission(this, null,  per, 10000);
                _isReqAppPermissionReadPhoneState = true;

            }
        }
    }


    /**
     *  "전.화.번.호" 권한 콜백 함수
     */
    @TargetApi(Build.VERSION_CODES.M)
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        System.out.println("onRequestPermissionsResult.requestCode" + requestCode);
        // Results for any other request code are ignored.
        if (requestCode == 10000) {
            boolean bREAD_PHONE_STATE = AppPermissionUtil.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE);
            if (bREAD_PHONE_STATE) {
                _isReqAppPermissionReadPhoneState = false;

                // configuration 설정
                NMConfiguration.getInstance(this).load();

                // Restart
                AppRestartUtil.doRestart(this);

            } else {
                // 권한 승인이 거부되면 명심은 더이상 사용할 수 없게 된다. (KILL ACT 처리)
                Toast.makeText(this, R.string.msg_no_phone_state_permission, Toast.LENGTH_LONG).show();
                this.finish();
                // After finishing, NeMoimActivity is brought to the front with CLEAR_TOP and
                // SINGLE_TOP and told "_boot" = "KILL_ACT".
                Intent intent = new Intent(this, NeMoimActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                intent.putExtra("_boot", "KILL_ACT");
                startActivity(intent);
            }
        }
    }
}

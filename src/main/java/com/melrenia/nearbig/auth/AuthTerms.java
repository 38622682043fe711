/*
 * Shows the terms-of-use and privacy-terms pages in two WebViews loaded from the terms server in
 * the configured language. _viewMode from the intent picks which page shows and what the bottom
 * button does. Mode 51 needs both boxes checked, saves the phone and country code, and starts
 * AuthCertNum for a result that is passed straight back to the caller. Other modes of 20 or more
 * only close the screen. Lower modes start AuthCertNum directly and finish. Back-press and
 * page-load errors route through onBackPressed, which rebuilds the prior screen in mode 0 or
 * returns a cancel in modes 1 and 4.
 */
package com.melrenia.nearbig.auth;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import com.melrenia.nearbig.R;
import com.melrenia.nearbig.conf.NMConfiguration;
import com.melrenia.nearbig.conf.ServerInfo;
import com.melrenia.nearbig.listener.CustmDialogListener;
import com.melrenia.util.AndroidTools;
import com.melrenia.util.PropertyUtil;

/**
* 사용자 전화번호 사용을 위해, 약관에 대해 동의하는 사용자 인증 단계이다.
* 본 App 사용자가 동의할 경우, 사용자 전화번호를 사용할 수 있다.
 */
public class AuthTerms extends Activity implements AuthDefines, CustmDialogListener {

    // 인증번호 입력 화면 결과를 받기 위한 요청 코드
    private final int RC_CERT_NUM = 100;
    
    /**
     * Stays null when the intent has no "_phoneInfo". onBackPressed checks for that, but the agree
     * handlers read its fields directly.
     */
    AccountInfo _curHpInfo = null;

    // 예외상황에 따른 조건처리를 위해, 아래 값을 지정하도록 한다.
    private int _viewMode = 0;  // 기본값 - 신규 사용자

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // => 설정된 화면 모드에 따라 Activity 방향 지정
        NMConfiguration conf = NMConfiguration.getInstance(this);
        if(conf.getScreenMode() == 1) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else if(conf.getScreenMode() == 2) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        }

        super.onCreate(savedInstanceState);
        setContentView(R.layout.auth_terms);

        // 이전 Activity로 부터 받은 값 설정
        _viewMode = getIntent().getIntExtra("_viewMode", 0);
        _curHpInfo = getIntent().getParcelableExtra("_phoneInfo");

        TextView tvInfo = (TextView)findViewById(R.id.tv_Info);

        // Modes 20 and 21 only view one document; their button just closes, so the hidden checkbox
        // is never read.
        if (_viewMode == 20) {
            // 여러개의 이용약관에서 이용약관을 요청할 경우 이쪽으로 날라오는데,
            // 이럴 경우 이용약관만 보여주면 된다.

            findViewById(R.id.llayout_AG2).setVisibility(View.GONE);
            findViewById(R.id.cbAG1).setVisibility(View.GONE);
            tvInfo.setText(R.string.lb_terms_terms);

            loadAG1();
        } else if (_viewMode == 21) {
            // 여러개의 이용약관에서 개인정보 약관을 요청할 경우 이쪽으로 날라오는데,
            // 이럴 경우 개인정보 약관만 보여주면 된다.

            findViewById(R.id.llayout_AG1).setVisibility(View.GONE);
            findViewById(R.id.cbAG2).setVisibility(View.GONE);

            tvInfo.setText(R.string.lb_terms_private);


            loadAG2();
        } else {
            // 일반적인 이용약관 보여주는 경우, 이용약관2 개를 보여준다.
            loadAG1();
            loadAG2();
        }

        Button btnNext = (Button)findViewById(R.id.btnNext);
        // 51 must be tested before the ">= 20" branch; otherwise mode 51 would match it and get a
        // Close button instead of the certification flow.
        if (_viewMode == 51) {
            btnNext.setText(R.string.lb_next);
            btnNext.setVisibility(View.VISIBLE);
            btnNext.setOnClickListener(new View.OnClickListener() {

                public void onClick(View v) {

                    CheckBox cbAG1 = (CheckBox)findViewById(R.id.cbAG1);
                    CheckBox cbAG2 = (CheckBox)findViewById(R.id.cbAG2);
                    if (cbAG1.isChecked() && cbAG2.isChecked()) {
                        // Preference에 Phone번호를 설정해 놓는다.
                        NMConfiguration.getInstance(AuthTerms.this).setPhoneNum(_curHpInfo._phone);
                        NMConfiguration.getInstance(AuthTerms.this).setScountryCode(_curHpInfo._phoneCountryCode);

                        // 인증번호 입력 Activity
                        Intent it = new Intent(AuthTerms.this, AuthCertNum.class);
                        it.putExtra("_viewMode", 51);
                        it.putExtra("_phoneInfo", _curHpInfo);
                        // The outcome comes back through onActivityResult, which relays it to
                        // whoever started this screen.
                        startActivityForResult(it, RC_CERT_NUM);
                    } else {
                        // 동의함에 체크하라는 메시지 출력
                        AndroidTools.showCustomDialog(AuthTerms.this, 9001, AuthTerms.this.getString(R.string.msg_cena_al_term_agree));
                    }
                }
            });
        } else if (_viewMode >= 20) {
            // Covers 20, 21 and any other value of 20 or more except 51.
            btnNext.setText(R.string.lb_close);
            btnNext.setVisibility(View.VISIBLE);
            btnNext.setOnClickListener(new View.OnClickListener() {

                public void onClick(View v) {

                    finish();
                }
            });
        } else {
            // Values below 20 (0, 1, 4 and so on) take this path: AuthCertNum starts in mode 0 and
            // this screen finishes without setting a result.
            btnNext.setText(R.string.lb_next);
            btnNext.setVisibility(View.VISIBLE);
            btnNext.setOnClickListener(new View.OnClickListener() {

                public void onClick(View v) {

                    CheckBox cbAG1 = (CheckBox)findViewById(R.id.cbAG1);
                    CheckBox cbAG2 = (CheckBox)findViewById(R.id.cbAG2);
                    if (cbAG1.isChecked() && cbAG2.isChecked()) {
                        // Preference에 Phone번호를 설정해 놓는다.
                        NMConfiguration.getInstance(AuthTerms.this).setPhoneNum(_curHpInfo._phone);
                        NMConfiguration.getInstance(AuthTerms.this).setScountryCode(_curHpInfo._phoneCountryCode);

                        // 인증번호 입력 Activity
                        Intent it = new Intent(AuthTerms.this, AuthCertNum.class);
                        it.putExtra("_viewMode", 0);
                        it.putExtra("_phoneInfo", _curHpInfo);
                        startActivity(it);
                        finish();
                    } else {
                        // 동의함에 체크하라는 메시지 출력
                        AndroidTools.showCustomDialog(AuthTerms.this, 9001, AuthTerms.this.getString(R.string.msg_cena_al_term_agree));
                    }
                }
            });
        }
    }


    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Results for other request codes are ignored.
        if (requestCode == RC_CERT_NUM) {
            // On OK, AuthCertNum's data, which carries the _certNum AuthMain reads, is passed back
            // unchanged. Any other result returns RESULT_CANCELED with no data.
            if (resultCode == Activity.RESULT_OK) {
                // 인증번호 결과를 호출한 Activity로 그대로 전달
                setResult(Activity.RESULT_OK, data);

                // 현재 Activity를 닫는다.
                finish();
            } else {
                // 자체 약관 취소 처리
                // data 비교처리 없이 이용약관 처리 취소
                setResult(Activity.RESULT_CANCELED);
                finish();
            }


        }
    }

    /**
     * 이용약관 1
     */
    private void loadAG1() {
        // With language code "en", the page loaded is AUTHTERM_URL + "/agree1.jsp?langCode=en".
        WebView wvAG1 = (WebView)findViewById(R.id.wvAG1);
        wvAG1.setWebViewClient(_wvClient);
        wvAG1.getSettings().setJavaScriptEnabled(true);
        wvAG1.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
        // LOAD_NO_CACHE makes every visit fetch the current terms from the network.
        wvAG1.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        wvAG1.setHorizontalScrollBarEnabled(true);
        wvAG1.setVerticalScrollBarEnabled(true);

        wvAG1.loadUrl(ServerInfo.AUTHTERM_URL + "/agree1.jsp?langCode=" + NMConfiguration.getInstance(this).getSlanguageCode());
    }


    /**
     * 이용약관 2
     */
    private void loadAG2() {
        // Same setup as loadAG1 except for the view and the agree2.jsp page.
        WebView wvAG2 = (WebView)findViewById(R.id.wvAG2);
        wvAG2.setWebViewClient(_wvClient);
        wvAG2.getSettings().setJavaScriptEnabled(true);
        wvAG2.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
        wvAG2.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        wvAG2.setHorizontalScrollBarEnabled(true);
        wvAG2.setVerticalScrollBarEnabled(true);

        wvAG2.loadUrl(ServerInfo.AUTHTERM_URL + "/agree2.jsp?langCode=" + NMConfiguration.getInstance(this).getSlanguageCode());
    }


    /**
     * One client serves both WebViews, so a load error in either page raises the same dialog.
     */
    WebViewClient _wvClient = new WebViewClient() {
        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
        }

        // 약관 페이지 로드 오류 시 안내 다이얼로그 표시
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);

            // Id 99 is what onDialogButtonClick matches, so pressing this dialog's button acts as
            // a back press.
            AndroidTools.showCustomDialog(AuthTerms.this, 9001,
                    99, getString(R.string.msg_cena_al_term_loaderror), AuthTerms.this);
        }
    };

    @Override
    public void onBackPressed() {
        // In mode 0 the caller has already finished, so a back press recreates a screen instead of
        // simply returning.
        if (_viewMode == 0) {
            // Preference에 저장된 값이, "AuthLogin"이면, 로그인 처리
            // 로그인이 아니면, AuthMain 화면으로 이동
            String authV = PropertyUtil.getInstance(this).getProperty("auth.startView");
            // Only the stored property value "AuthLogin" leads to the login screen; a missing or
            // different value opens AuthMain.
            if (authV != null && authV.equals("AuthLogin")) {
                Intent it = new Intent(this, AuthLogin.class);
                if (_curHpInfo != null)
                    it.putExtra("_phoneInfo", _curHpInfo);
                startActivity(it);
            } else {
                Intent it = new Intent(this, AuthMain.class);
                it.putExtra("_viewMode", 0); // 첫 실행 모드로 지정한다.
                if (_curHpInfo != null)
                    it.putExtra("_phoneInfo", _curHpInfo);
                startActivity(it);
            }
            finish();
        } else if (_viewMode == 1 || _viewMode == 4) {
            // 취소 결과를 돌려주고 닫는다.
            Intent returnIntent = new Intent();
            // Modes 1 and 4 return RESULT_CANCELED with an empty intent.
            setResult(Activity.RESULT_CANCELED, returnIntent);

            finish();
        } else {
            // Other modes, including 20, 21 and 51, use the default back, which finishes this
            // screen; a caller that started mode 51 for a result then gets RESULT_CANCELED.
            super.onBackPressed();
        }
    }

    @Override
    public void onDialogCancel() {}

    @Override
    public void onDialogButtonClick(int id, int dlgButtonType) {
        switch(id) {
            case 99: {
                // The page-load-error dialog's button goes through the same path as the back key,
                // so the mode rules above apply.
                this.onBackPressed();
            }
            break;
        }
    }
}

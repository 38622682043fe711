/*
 * An activity that shows two sub-tabs, a board list and a connect screen, and swaps the matching
 * fragment into R.id.fragment_place. Orientation comes from NMConfiguration and is set before
 * super.onCreate. The board tab is selected during creation. A floating banner area is filled from
 * BannerManager's banner of the day. The same area also shows two progress channels driven by
 * BannerManager's notify and cancel callbacks, which are posted to a Handler. Two ad views from
 * AdViewManager are resumed, paused and destroyed along with the activity, and a contacts
 * permission result triggers an address-book check.
 */
package com.melrenia.nearbig;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.melrenia.app.badge.BadgeButton;
import com.melrenia.nearbig.ad.AdViewManager;
import com.melrenia.nearbig.board.BoardListViewLmFragment;
import com.melrenia.nearbig.conf.NMConfiguration;
import com.melrenia.nearbig.data.BannerItem;
import com.melrenia.nearbig.manager.BannerManager;
import com.melrenia.util.AppPermissionUtil;

import net.daum.adam.publisher.AdView;

public class NearWifiSearchActivity extends Activity implements View.OnClickListener, BannerManager.BannerNotifyListener {
    /**
     * Created in onCreate before the first tab click and passed as arguments to each fragment
     * onClick creates.
     */
    private Bundle _bundle = null;
    /**
     * These come from AdViewManager.makeAdView; either may be null, so every lifecycle method
     * checks before use.
     */
    private AdView adView = null;
    private com.google.android.gms.ads.AdView adMob = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        NMConfiguration conf = NMConfiguration.getInstance(this);

        // Screen mode 1 locks portrait, 2 locks landscape, and any other value follows the sensor;
        // for example mode 0 gives SCREEN_ORIENTATION_SENSOR.
        if (conf.getScreenMode() == 1) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else if (conf.getScreenMode() == 2) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        }

        // requestWindowFeature must come before setContentView. The custom title layout itself is
        // attached after setContentView through setFeatureInt.
        setTheme(R.style.custom_titlebar);
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);

        super.onCreate(savedInstanceState);

        _bundle = new Bundle();

        setContentView(R.layout.nearsearch_activity);

        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.titlebar_left);

        findViewById(R.id.button_layout).setVisibility(View.VISIBLE);

        BadgeButton btnSF0 = (BadgeButton) findViewById(R.id.btnSTF0);
        btnSF0.setText(getString(R.string.lb_common_tag));
        btnSF0.setOnClickListener(this);

        BadgeButton btnSF1 = (BadgeButton) findViewById(R.id.btnSTF1);
        btnSF1.setText(getString(R.string.lb_common_connect));
        btnSF1.setOnClickListener(this);

        // Selects the board list by default; this works because _bundle was created above.
        onClick(btnSF0); // default is board list

        findViewById(R.id.layout_fbanner).setVisibility(View.VISIBLE);
        initBannerConf();

        // Index 0 holds the AdView from net.daum.adam.publisher and index 1 holds the Google
        // Mobile Ads AdView; the casts depend on that order.
        Object[] objAd = AdViewManager.makeAdView(this);
        adView = (AdView) objAd[0];
        adMob = (com.google.android.gms.ads.AdView) objAd[1];
        requestAdView();
    }

    @Override
    public void onClick(View v) {

        FragmentManager fm = getFragmentManager();
        Fragment fr;

        // The buttons are looked up again on each click rather than kept in fields.
        BadgeButton btnSF0 = (BadgeButton) findViewById(R.id.btnSTF0);
        BadgeButton btnSF1 = (BadgeButton) findViewById(R.id.btnSTF1);

        // Only btnSTF0 selects the board list; any other view id, not just btnSTF1, falls through
        // to the connect fragment.
        if (v.getId() == R.id.btnSTF0) {
            // Board List
            fr = new BoardListViewLmFragment();
            fr.setArguments(_bundle);

            // The checked background marks the active tab and the selector background marks the
            // inactive one.
            btnSF0.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_bg_subtab_checked));
            btnSF1.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_bg_subtab_selector));

        } else {
            // Connect
            fr = new NearWifiSearchConnectFragment();
            fr.setArguments(_bundle);

            btnSF0.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_bg_subtab_selector));
            btnSF1.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_bg_subtab_checked));
        }
        FragmentTransaction fragmentTransaction = fm.beginTransaction();
        fragmentTransaction.replace(R.id.fragment_place, fr);
        fragmentTransaction.commit();
    }

    @TargetApi(Build.VERSION_CODES.M)
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            // For request code 60001 the result arrays are not read. Both contact permissions are
            // checked afresh, and the address-book check is sent only when both READ and WRITE are
            // granted.
            case 60001: {
                boolean bWRITE_CONTACTS = AppPermissionUtil.checkSelfPermission(this, Manifest.permission.WRITE_CONTACTS);
                boolean bREAD_CONTACTS = AppPermissionUtil.checkSelfPermission(this, Manifest.permission.READ_CONTACTS);
                if (bWRITE_CONTACTS && bREAD_CONTACTS) {
                    // contacts permissions granted
                    AppPermissionUtil.sendIntentCheckAddrbook(this);
                }
            }
            break;
        }
    }

    @Override
    public void onBackPressed() {
        // Only delegates to the default back handling.
        super.onBackPressed();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Resumes whichever ad views exist, mirroring the pauses in onPause.
        if (adView != null) {
            adView.resume();
        }
        if (adMob != null) {
            adMob.resume();
        }
    }

    @Override
    public void onPause() {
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
            // Each ad view is detached from R.id.llBanner before it is destroyed, and its field is
            // nulled so later checks skip it.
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

    public void requestAdView() {
        // Requests an AdMob ad only when that view exists and is not already shown.
        if ((adMob != null) && (!adMob.isShown())) {
            adMob.loadAd(NMConfiguration.ADMOB_REQUEST);
        }
    }

    /////////////////////////////////////////////////////
    // Banner Event
    View.OnClickListener _bannerClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // A Button here is the banner close button, which hides the floating banner with
            // INVISIBLE so it still takes its layout space. Any other view opens the link of the
            // BannerItem stored in its tag through an ACTION_VIEW intent, and views without such a
            // tag are ignored.
            if (v instanceof Button) {
                NearWifiSearchActivity.this.findViewById(R.id.layout_fbanner).setVisibility(View.INVISIBLE);
            } else {
                if ((v.getTag() != null) && (v.getTag() instanceof BannerItem)) {
                    BannerItem bi = (BannerItem) v.getTag();
                    Intent i = new Intent(Intent.ACTION_VIEW);
                    Uri u = Uri.parse(bi.getLink());
                    i.setData(u);
                    startActivity(i);
                }
            }
        }
    };

    private void initBannerConf() {
        // Registers this activity so BannerManager's notify and cancel calls reach it.
        BannerManager.getInstance(this).setBannerListener(this);

        // Close Button
        Button btnBClose = (Button) findViewById(R.id.btnBClose);
        btnBClose.setOnClickListener(_bannerClick);
        // The close button starts hidden, and cancel hides it again.
        btnBClose.setVisibility(View.GONE);

        // Banner Image
        ImageView ivBanner = (ImageView) findViewById(R.id.ivBanner);
        ivBanner.setOnClickListener(_bannerClick);

        // With no banner for today the image keeps its tag null and its layout image.
        // onConfigurationChanged reads this tag later.
        BannerItem bi = BannerManager.getInstance(this).getTodayBanner();
        if (bi != null) {
            ivBanner.setTag(bi);

            DisplayMetrics displaymetrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
            int heightPixels = displaymetrics.heightPixels;
            int widthPixels = displaymetrics.widthPixels;

            Configuration mConfig = getResources().getConfiguration();
            // Portrait uses the _h bitmap and landscape uses the _w bitmap; any other orientation
            // value leaves the image unchanged.
            if (mConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
                ivBanner.setImageBitmap(bi.getPhotoBitmap_h(this));
            } else if (mConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                ivBanner.setImageBitmap(bi.getPhotoBitmap_w(this));
            }
        }
    }

    Handler handlerBanner = new Handler();
    /**
     * The values of the latest notify, written on the handler's thread just before bannerNotifyRun
     * reads them.
     */
    private int _BNnotiType;
    private long _BNnotiOwner;
    private String _BNnotiInfo;
    private int _BNnotiFileTransRate;

    /**
     * The arguments are stored in fields and applied on the handler's thread. The handler was
     * created with the activity, so the update runs on the main thread, and each notify shows its
     * own values.
     */
    @Override
    public void notify(final int notiType, final long owner, final String notiInfo, final int notiFileTransRate) {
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
     * notiType is a bitmask: bit 1 updates channel 1 and bit 2 updates channel 2, both with the
     * same text and rate. For example, notiType 3 updates both rows, and notiType 2 updates only
     * channel 2.
     */
    private Runnable bannerNotifyRun = new Runnable() {
        public void run() {

            ViewGroup bnVG = (ViewGroup) findViewById(R.id.layout_fbanner);
            if (bnVG != null) {
                bnVG.setVisibility(View.VISIBLE);

                ViewGroup vgFCH1 = (ViewGroup) findViewById(R.id.ll_filetrans_ch1);
                ViewGroup vgFCH2 = (ViewGroup) findViewById(R.id.ll_filetrans_ch2);

                // channel 1
                if ((_BNnotiType & 1) > 0) {
                    ImageView ivIcon = (ImageView) findViewById(R.id.status_icon_ch1);
                    ivIcon.setVisibility(View.GONE);

                    TextView tvInfo = (TextView) bnVG.findViewById(R.id.status_text_ch1);
                    tvInfo.setText(_BNnotiInfo);

                    ProgressBar pbar = (ProgressBar) bnVG.findViewById(R.id.status_progress_ch1);
                    // A rate of 0 resets the bar's maximum to 100; for any other rate the maximum
                    // stays at whatever it was before.
                    if (_BNnotiFileTransRate == 0)
                        pbar.setMax(100);
                    pbar.setProgress(_BNnotiFileTransRate);
                    vgFCH1.setVisibility(View.VISIBLE);
                }

                // channel 2
                if ((_BNnotiType & 2) > 0) {
                    ImageView ivIcon = (ImageView) findViewById(R.id.status_icon_ch2);
                    ivIcon.setVisibility(View.GONE);

                    TextView tvInfo = (TextView) bnVG.findViewById(R.id.status_text_ch2);
                    tvInfo.setText(_BNnotiInfo);

                    ProgressBar pbar = (ProgressBar) bnVG.findViewById(R.id.status_progress_ch2);
                    if (_BNnotiFileTransRate == 0)
                        pbar.setMax(100);
                    pbar.setProgress(_BNnotiFileTransRate);

                    vgFCH2.setVisibility(View.VISIBLE);
                }

                // The layout_banner view is made visible after every notify, even when notiType
                // sets neither bit.
                findViewById(R.id.layout_banner).setVisibility(View.VISIBLE);
            }
        }
    };

    @Override
    public void cancel(final int notiType) {
        handlerBanner.post(new Runnable() {
            public void run() {
                if ((notiType & 1) > 0) {
                    ViewGroup bnVG = (ViewGroup) findViewById(R.id.ll_filetrans_ch1);
                    bnVG.setVisibility(View.GONE);
                    findViewById(R.id.btnBClose).setVisibility(View.GONE);
                }

                if ((notiType & 2) > 0) {
                    ViewGroup bnVG = (ViewGroup) findViewById(R.id.ll_filetrans_ch2);
                    bnVG.setVisibility(View.GONE);
                    findViewById(R.id.btnBClose).setVisibility(View.GONE);
                }
            }
        });
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The banner image is swapped only while the floating banner is visible. It uses the
        // tagged banner's _h or _w bitmap for the new orientation, or the bundled banner_h or
        // banner_w drawable when there is no tag.
        ViewGroup bnVG = (ViewGroup) findViewById(R.id.layout_fbanner);
        if (bnVG != null) {
            if (bnVG.getVisibility() == View.VISIBLE) {
                ImageView ivBanner = (ImageView) findViewById(R.id.ivBanner);
                BannerItem bi = null;
                if (ivBanner.getTag() != null)
                    bi = (BannerItem) ivBanner.getTag();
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
}

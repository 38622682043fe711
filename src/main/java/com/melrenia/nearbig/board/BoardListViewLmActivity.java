/*
 * Hosts the board list screen, whose list fragment sits in fragment_place and gets first say on
 * the back key. When launched in the search-by-GPS exec mode it also shows a footer with a daily
 * promotional banner and ad views, and registers with BannerManager so notices posted there appear
 * as per-channel text and progress rows. Notices and cancels arrive through notify and cancel and
 * are replayed on the handler's thread before they touch views. Ad views follow the activity
 * lifecycle: resumed, paused, then detached and destroyed.
 */
package com.melrenia.nearbig.board;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Fragment;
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

import com.melrenia.nearbig.R;
import com.melrenia.nearbig.ad.AdViewManager;
import com.melrenia.nearbig.conf.NMConfiguration;
import com.melrenia.nearbig.data.BannerItem;
import com.melrenia.nearbig.manager.BannerManager;
import com.melrenia.util.AppPermissionUtil;
import com.google.android.gms.ads.AdRequest;

import net.daum.adam.publisher.AdView;
import com.melrenia.nearbig.NearbigDef;

public class BoardListViewLmActivity extends Activity implements BannerManager.BannerNotifyListener {

	private static BoardListViewLmActivity _instance = null;
	public static BoardListViewLmActivity getInstance() {
		return _instance;
	}
	private AdView adView = null;
	private com.google.android.gms.ads.AdView adMob = null;
	
    /** Called when the activity is first created. */
	@Override
    public void onCreate(Bundle savedInstanceState) {		
        
		// Screen mode 1 locks portrait, 2 locks landscape, and any other value lets the sensor
		// choose.
		NMConfiguration conf = NMConfiguration.getInstance(this);
    	if (conf.getScreenMode() == 1) {
    		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    	}
    	else if (conf.getScreenMode() == 2) {
    		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
    	}
    	else {
    		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
    	}
    	
    	boolean _isPopup = getIntent().getBooleanExtra("_isPopup", false);
    	int execMode = getIntent().getIntExtra("_execMode", 0);
    	
    	// The theme and custom title feature must be requested before super.onCreate and
    	// setContentView; they apply when the screen is a popup or has no parent activity.
    	if (_isPopup || (getParent() == null)) {
	    	setTheme(R.style.custom_titlebar);
	        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
    	}
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.boardlist_activity);
        
    	// The custom title layout can only be installed after setContentView, under the same
    	// condition as the request above.
    	if (_isPopup || (getParent() == null)) {
    		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.titlebar_left);
    	}
    	// getInstance returns the most recently created instance, or null before any onCreate.
    	_instance = this;
    	
    	// The banner and ad views exist only in this mode; elsewhere adView and adMob stay null,
    	// which every lifecycle method checks.
    	if(execMode == NearbigDef.EXEC_BOARDLIST_SEARCHKEYGPS) {
	        findViewById(R.id.layout_fbanner).setVisibility(View.VISIBLE);
	        initBannerConf();
	        
	        // 배너 광고(adfit with admob)
	        Object[] objAd = AdViewManager.makeAdView(this);
	        // makeAdView returns the AdFit view at index 0 and the AdMob view at index 1.
	        adView = (AdView) objAd[0];
	        adMob = (com.google.android.gms.ads.AdView) objAd[1];
	        requestAdView();
    	}
    }
	
	@TargetApi(Build.VERSION_CODES.M)
	@Override
    public void onRequestPermissionsResult(int requestCode, 
                                        String[] permissions,
                                        int[] grantResults) {
		// For request code 60001 the result arrays are not read; both contacts permissions are
		// checked again, and only when both are held is the address-book check sent.
		switch (requestCode) {
			case 60001:
				boolean bWRITE_CONTACTS = AppPermissionUtil.checkSelfPermission(this, Manifest.permission.WRITE_CONTACTS);
				boolean bREAD_CONTACTS = AppPermissionUtil.checkSelfPermission(this, Manifest.permission.READ_CONTACTS);
				
				if(bWRITE_CONTACTS && bREAD_CONTACTS) {
					AppPermissionUtil.sendIntentCheckAddrbook(this);
				}
				break;		
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
        if(adView != null) {
        	adView.resume();
        }
        if(adMob != null) {
        	adMob.resume();
        }
	}
	
	@Override
    public void onPause() {
    	if(adView != null) {
    		adView.pause();
    	}
    	if (adMob != null) {
    		adMob.pause();
    	}
    	
    	super.onPause();
    }

	@Override
	protected void onDestroy() {
		// Destroy the AdView.
		if(adView != null) {
	        // Each ad view is detached from llBanner before being destroyed, then nulled so later
	        // checks skip it.
	        LinearLayout relativeLayout = (LinearLayout)findViewById(R.id.llBanner);
	        relativeLayout.removeView(adView);
			adView.destroy();
			adView = null;
		}
		if(adMob != null) {
	        LinearLayout relativeLayout = (LinearLayout)findViewById(R.id.llBanner);
	        relativeLayout.removeView(adMob);
			adMob.destroy();
			adMob = null;
		}
		
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {

		Fragment fragment = this.getFragmentManager().findFragmentById(R.id.fragment_place);
		if(fragment != null) {
			// The cast assumes the fragment is a BoardListViewLmFragment; when its onBackPressed
			// returns true it has consumed the key and the activity stays.
			if (!((BoardListViewLmFragment)fragment).onBackPressed()) {
				super.onBackPressed();
			}
		}
		else {
			super.onBackPressed();
		}
		
	}

    public void requestAdView() {
        // A load is requested only while the AdMob view is not showing, so repeated banner notices
        // do not reload an ad already on screen.
        if (adMob != null && !adMob.isShown()) {
            AdRequest request = NMConfiguration.ADMOB_REQUEST;
            adMob.loadAd(request);
        }
    }	
	
	private void initBannerConf() {
		
    	BannerManager.getInstance(this).setBannerListener(this);

        // layout_banner 의 닫기버튼. 클릭시 배너 감춤.
		Button btnBClose = (Button)findViewById(R.id.btnBClose);
		btnBClose.setOnClickListener(_bannerClick);
		btnBClose.setVisibility(View.GONE);
		
		// 띄워야할 실제 배너.
		ImageView ivBanner = (ImageView)findViewById(R.id.ivBanner);
		ivBanner.setOnClickListener(_bannerClick);
		// The BannerItem is kept as the image's tag so clicks and later orientation changes can
		// reach its link and bitmaps; with no banner today the image gets no tag or bitmap here.
		BannerItem bi = BannerManager.getInstance(this).getTodayBanner();
		if(bi != null) {
			ivBanner.setTag(bi);
			
			// 현재 orientation이 가로인지 세로인지 확인하여 적절한 배경화면을 입혀야함.
			DisplayMetrics displaymetrics = new DisplayMetrics();
	        
			getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
			int heightPixels = displaymetrics.heightPixels;
			int widthPixels = displaymetrics.widthPixels;
			
			Configuration mConfig = getResources().getConfiguration();
			// Portrait uses the _h bitmap and landscape the _w one; any other orientation leaves
			// the image unset.
			if(mConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
				ivBanner.setImageBitmap(bi.getPhotoBitmap_h(this));
			}
			else if(mConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
				ivBanner.setImageBitmap(bi.getPhotoBitmap_w(this));
			}
		}
	}
	
	// 배너 클릭. 전체 배너 감추기 or 이미지에 담겨진 로케이션을 오픈.
	View.OnClickListener _bannerClick = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// The close button hides the whole footer with INVISIBLE, keeping its layout space;
			// the banner image opens its item's link in whatever activity handles ACTION_VIEW.
			if(v instanceof Button) {
				findViewById(R.id.layout_fbanner).setVisibility(View.INVISIBLE);
			}
			else {
				if(v.getTag() != null && v.getTag() instanceof BannerItem) {
					BannerItem bi = (BannerItem)v.getTag();
					
					Intent i = new Intent(Intent.ACTION_VIEW);
			        Uri u = Uri.parse(bi.getLink());
			        i.setData(u);
			        startActivity(i);    				
				}
			}
		}
	};	
	
	/**
	 * Written on the handler thread by each notify's own post, just before the view update that
	 * reads them.
	 */
	private int _BNnotiType;			// 채널정보
	private long _BNnotiOwner;
	private String _BNnotiInfo;
	private int _BNnotiFileTransRate;
	/**
	 * Built with the activity, this handler posts to the thread that constructed it, the UI thread
	 * for a normally launched activity, so the view changes below run there.
	 */
	Handler handlerBanner = new Handler();
	// noti 보여주는 쓰레드 실행.
	private Runnable bannerNotifyRun = new Runnable() {
		
		@Override
		public void run() {
			ViewGroup bnVG = (ViewGroup)findViewById(R.id.layout_fbanner);
			if(bnVG != null) {
				bnVG.setVisibility(View.VISIBLE);
				requestAdView();
				ViewGroup vgFCH1 = (ViewGroup)findViewById(R.id.ll_filetrans_ch1);
				ViewGroup vgFCH2 = (ViewGroup)findViewById(R.id.ll_filetrans_ch2);
				
				// notiType is a bit mask: bit 1 drives channel 1 and bit 2 channel 2, so a value
				// of 3 writes the same text and rate into both rows.
				if((_BNnotiType&1) > 0) {
					ImageView ivIcon = (ImageView)findViewById(R.id.status_icon_ch1);
					ivIcon.setVisibility(View.GONE);
					
					TextView tvInfo = (TextView)bnVG.findViewById(R.id.status_text_ch1);
					tvInfo.setText(_BNnotiInfo);
					
					ProgressBar pbar = (ProgressBar)bnVG.findViewById(R.id.status_progress_ch1);
					// A rate of 0 resets the maximum to 100, so rates act as percents; a later
					// rate of 45 fills the bar to 45 of 100.
					if(_BNnotiFileTransRate == 0) {
						pbar.setMax(100);
					}
					pbar.setProgress(_BNnotiFileTransRate);
					vgFCH1.setVisibility(View.VISIBLE);
				}
				if((_BNnotiType&2) > 0) {
					ImageView ivIcon = (ImageView)findViewById(R.id.status_icon_ch2);
					ivIcon.setVisibility(View.GONE);
					
					TextView tvInfo = (TextView)bnVG.findViewById(R.id.status_text_ch2);
					tvInfo.setText(_BNnotiInfo);
					
					ProgressBar pbar = (ProgressBar)bnVG.findViewById(R.id.status_progress_ch2);
					if(_BNnotiFileTransRate == 0) {
						pbar.setMax(100);
					}
					pbar.setProgress(_BNnotiFileTransRate);
					vgFCH2.setVisibility(View.VISIBLE);
				}
				
				// The inner banner layout is made visible last, after any channel rows are filled.
				findViewById(R.id.layout_banner).setVisibility(View.VISIBLE);
			}
		}
	};
	
	@Override
	public void notify(final int notiType, final long owner, final String notiInfo, final int notiFileTransRate) {
		
		// The values are posted with the view update so they are stored and shown on the
		// handler's thread, whichever thread called notify.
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
	
	@Override
	public void cancel(final int notiType) {

		handlerBanner.post(new Runnable() {
			@Override
			public void run() {
				// Cancel reads the same bit mask, hiding only the channel rows it names, and hides
				// the close button for either bit.
				if((notiType&1) > 0) {
					ViewGroup bnVG = (ViewGroup)findViewById(R.id.ll_filetrans_ch1);
					bnVG.setVisibility(View.GONE);
					findViewById(R.id.btnBClose).setVisibility(View.GONE);
				}
				if((notiType&2) > 0) {
					ViewGroup bnVG = (ViewGroup)findViewById(R.id.ll_filetrans_ch2);
					bnVG.setVisibility(View.GONE);
					findViewById(R.id.btnBClose).setVisibility(View.GONE);
				}
			}
		});
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		
		ViewGroup bnVG = (ViewGroup)findViewById(R.id.layout_fbanner);
		// Only a visible footer is redrawn; the tagged BannerItem supplies the bitmap for the new
		// orientation, and the bundled banner_h or banner_w drawable is used when there is none.
		if((bnVG != null) && (bnVG.getVisibility() == View.VISIBLE)) {
			ImageView ivBanner = (ImageView)findViewById(R.id.ivBanner);
			BannerItem bi = null;
			if(ivBanner.getTag() != null) {
				bi = (BannerItem)ivBanner.getTag();
			}
			
			if(newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
				
				if(bi != null) {
					ivBanner.setImageBitmap(bi.getPhotoBitmap_h(this));
				}
				else {
					ivBanner.setImageResource(R.drawable.banner_h);
				}
			}
			else if(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
				if(bi != null) {
					ivBanner.setImageBitmap(bi.getPhotoBitmap_w(this));
				}
				else {
					ivBanner.setImageResource(R.drawable.banner_w);
				}
			}
		}
	}
}

/*
 * Hosts two subtabs that swap a fragment in fragment_place: btnSTF0 shows a
 * BoardListViewLmFragment and btnSTF1 a NearFriendFragment. onCreate sets orientation, theme and
 * the custom title in the order the window requires, and then selects the first tab. It always
 * shows the banner strip and requests the AdMob ad. Banner notifications from BannerManager arrive
 * through notify and cancel, are posted to the handler, and are drawn by bannerNotifyRun into one
 * or both transfer-channel rows. onConfigurationChanged swaps the banner bitmap to fit the new
 * orientation, and the ad views follow the activity lifecycle.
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

public class NearSearchActivity extends Activity implements View.OnClickListener, BannerManager.BannerNotifyListener {
	private Bundle _bundle = null;
	private AdView adView = null;
	private com.google.android.gms.ads.AdView adMob = null;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        NMConfiguration conf = NMConfiguration.getInstance(NearSearchActivity.this);
        // Mode 1 forces portrait, mode 2 forces landscape, and every other mode follows the
        // sensor.
        if(conf.getScreenMode() == 1) {
        	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        else if(conf.getScreenMode() == 2) {
        	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
        else {
        	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        }
        
        setTheme(R.style.custom_titlebar);
        // Theme and the custom-title feature must be set before setContentView; the title layout
        // itself is applied after it.
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);		
        super.onCreate(savedInstanceState);
        
        // The Bundle must exist before the onClick call below, because each fragment built there
        // takes it as arguments; both tabs share this single, empty instance.
        _bundle = new Bundle();
        
        setContentView(R.layout.nearsearch_activity);
        
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.titlebar_left);
        
        findViewById(R.id.button_layout).setVisibility(View.VISIBLE);
        
        BadgeButton btnSF0 = (BadgeButton)findViewById(R.id.btnSTF0);
        btnSF0.setText(getString(R.string.lb_common_shared));
        btnSF0.setOnClickListener(this);
        
        BadgeButton btnSF1 = (BadgeButton)findViewById(R.id.btnSTF1);
        btnSF1.setText(getString(R.string.lb_nearsearch_people));
        btnSF1.setOnClickListener(this);
        
        // Calling onClick directly selects the shared-board tab at start, so fragment_place is
        // filled before any tap.
        onClick(btnSF0);
        
        findViewById(R.id.layout_fbanner).setVisibility(View.VISIBLE);
        initBannerConf();
        
        // Index 0 holds the Daum AdView and index 1 the AdMob view; either may be null and is
        // checked before each use.
        Object[] objAd = AdViewManager.makeAdView(this);
		
		adView = (AdView)objAd[0];
		adMob = (com.google.android.gms.ads.AdView)objAd[1];
		
		requestAdView();
    }
    
	@Override
    public void onClick(View v) {
    	// Each tap builds a new fragment that replaces the current one in fragment_place; commit
    	// is asynchronous, so the fragment is not attached yet when this method returns.
    	FragmentManager fm = getFragmentManager();
    	Fragment fr = null;
    	
    	BadgeButton btnSF0 = (BadgeButton) findViewById(R.id.btnSTF0);
    	BadgeButton btnSF1 = (BadgeButton) findViewById(R.id.btnSTF1);
    	// Only btnSTF0 picks the board list; any other view, btnSTF1 included, picks
    	// NearFriendFragment. The chosen button gets the checked background and the other gets the
    	// selector background.
    	if (v.getId() == R.id.btnSTF0) {
    		fr = new BoardListViewLmFragment();
    		fr.setArguments(_bundle);
    		
    		btnSF0.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_bg_subtab_checked));        	
    		btnSF1.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_bg_subtab_selector));            
    	} else {
    		fr = new NearFriendFragment();
    		fr.setArguments(_bundle);
    		
    		btnSF0.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_bg_subtab_selector));        	
    		btnSF1.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_bg_subtab_checked));
    	}
    	
    	FragmentTransaction fragmentTransaction = fm.beginTransaction();
        fragmentTransaction.replace(R.id.fragment_place, fr);
        fragmentTransaction.commit();
    }
	
	@TargetApi(23)
	@Override
	public void onRequestPermissionsResult(int requestCode,
	                                       String permissions[], int[] grantResults) {
		// Only request code 60001 is handled. Instead of reading grantResults, both contact
		// permissions are checked again, and the address-book intent is sent only when both are
		// granted.
		if(requestCode == 60001) {			
			boolean bWRITE_CONTACTS = AppPermissionUtil.checkSelfPermission( this, Manifest.permission.WRITE_CONTACTS);
			boolean bREAD_CONTACTS = AppPermissionUtil.checkSelfPermission( this, Manifest.permission.READ_CONTACTS);
			
			if(bWRITE_CONTACTS && bREAD_CONTACTS) {
				AppPermissionUtil.sendIntentCheckAddrbook(this);
			}
		}		
	}
	
    @Override
    public void onBackPressed() {
		Fragment fragment = getFragmentManager().findFragmentById(R.id.fragment_place);
		// Only a BoardListViewLmFragment may consume the back press; while NearFriendFragment is
		// shown, back goes straight to the activity.
		if(fragment != null && fragment instanceof BoardListViewLmFragment) {
			if(((BoardListViewLmFragment)fragment).onBackPressed())
				return;
		}
		super.onBackPressed();
    }

    @Override
	protected void onResume() {
    	super.onResume();
    	
    	if (adView != null) {
			adView.resume();
		}
		
		if (adMob != null) {
			adMob.resume();
		}
	}
    
    @Override
	public void onPause() {
		// Ads pause before super.onPause, the reverse of onResume, where they resume after
		// super.onResume.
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
    		// Each ad view is removed from llBanner, then destroyed and nulled, so a repeated
    		// destroy finds nothing to release.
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
		// isShown requires the view and every ancestor to be visible, so a new ad is requested
		// only when the current one is not on screen.
		if (adMob != null && !adMob.isShown()) {
			adMob.loadAd(NMConfiguration.ADMOB_REQUEST);
		}
	}
    // banner start
    View.OnClickListener _bannerClick = new View.OnClickListener() {
    	// A Button here is the close button and hides the strip as INVISIBLE; an image tagged with
    	// a BannerItem opens its link through ACTION_VIEW, and an untagged image ignores the
    	// click.
    	public void onClick(View v) {
    		if(v instanceof Button) {
    			findViewById(R.id.layout_fbanner).setVisibility(View.INVISIBLE);
    		}
    		else if(v.getTag() != null && v.getTag() instanceof BannerItem) {
    			BannerItem bi = (BannerItem)v.getTag();
    			Intent i = new Intent(Intent.ACTION_VIEW);
                Uri u = Uri.parse(bi.getLink());
                i.setData(u);
                startActivity(i);
    		}
    	}
    };
    
    /**
     * Built during construction on the main thread, so the notify and cancel posts run there.
     */
    Handler handlerBanner = new Handler();
    /**
     * These hold the last notification. They are written on the main thread just before each view
     * update.
     */
    private int _BNnotiType;
	private long _BNnotiOwner;
	private String _BNnotiInfo;
	private int _BNnotiFileTransRate;
    
    private Runnable bannerNotifyRun = new Runnable() { 
		@Override
		public void run() {
			ViewGroup bnVG = (ViewGroup)findViewById(R.id.layout_fbanner);
			if(bnVG != null) {
				bnVG.setVisibility(View.VISIBLE);
			
				ViewGroup vgFCH1 = (ViewGroup) findViewById(R.id.ll_filetrans_ch1);
				ViewGroup vgFCH2 = (ViewGroup) findViewById(R.id.ll_filetrans_ch2);
				
				// notiType is a bit mask: 1 updates channel 1, 2 updates channel 2, and 3 writes
				// the same text and rate to both. A rate of 0 sets the bar maximum to 100, while
				// nonzero rates keep whatever maximum the bar already has.
				if((_BNnotiType & 1) > 0) {
					ImageView ivIcon = (ImageView)findViewById(R.id.status_icon_ch1);
					ivIcon.setVisibility(View.GONE);
					
					TextView tvInfo = (TextView)bnVG.findViewById(R.id.status_text_ch1);
					tvInfo.setText(_BNnotiInfo);
					
					ProgressBar pbar = (ProgressBar)bnVG.findViewById(R.id.status_progress_ch1);
					if(_BNnotiFileTransRate == 0) pbar.setMax(100);
					pbar.setProgress(_BNnotiFileTransRate);
					vgFCH1.setVisibility(View.VISIBLE);
				}
				
				if((_BNnotiType & 2) > 0) {
					ImageView ivIcon = (ImageView)findViewById(R.id.status_icon_ch2);
					ivIcon.setVisibility(View.GONE);
					
					TextView tvInfo = (TextView)bnVG.findViewById(R.id.status_text_ch2);
					tvInfo.setText(_BNnotiInfo);
					
					ProgressBar pbar = (ProgressBar)bnVG.findViewById(R.id.status_progress_ch2);
					if(_BNnotiFileTransRate == 0) pbar.setMax(100);
					pbar.setProgress(_BNnotiFileTransRate);
					
					vgFCH2.setVisibility(View.VISIBLE);
				}
				
				findViewById(R.id.layout_banner).setVisibility(View.VISIBLE);
			}
		}
	};
	
    /**
     * Makes this activity BannerManager's listener, hides the close button, and tags ivBanner with
     * today's banner so a click can open its link. The bitmap follows the current orientation: _h
     * in portrait, _w in landscape, none otherwise.
     */
    private void initBannerConf() {
		BannerManager.getInstance(this).setBannerListener(NearSearchActivity.this);
		
		Button btnBClose = (Button) findViewById(R.id.btnBClose);
		btnBClose.setOnClickListener(_bannerClick);
		btnBClose.setVisibility(View.GONE);
		
		ImageView ivBanner = (ImageView)findViewById(R.id.ivBanner);
		ivBanner.setOnClickListener(_bannerClick);
		
		BannerItem bi = BannerManager.getInstance(this).getTodayBanner();
		if(bi != null) {
			ivBanner.setTag(bi);
			
			DisplayMetrics displaymetrics = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
			int height = displaymetrics.heightPixels;
			int width = displaymetrics.widthPixels;
			
			Configuration mConfig = getResources().getConfiguration();
			if(mConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
				ivBanner.setImageBitmap(bi.getPhotoBitmap_h(this));
			}
			else if(mConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
				ivBanner.setImageBitmap(bi.getPhotoBitmap_w(this));
			}
		}
	}

	@Override
	public void notify(final int notiType, final long owner, final String notiInfo, final int notiFileTransRate) {		
		// The values are posted with the update, so each notification is stored and shown on the
		// main thread.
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
				// Cancel hides only the channel rows whose bits are set, plus the close button,
				// and leaves the strip and its banner image in place.
				if((notiType & 1) > 0) {
					ViewGroup bnVG = (ViewGroup)findViewById(R.id.ll_filetrans_ch1);
					bnVG.setVisibility(View.GONE);
					
					findViewById(R.id.btnBClose).setVisibility(View.GONE);
				}
				
				if((notiType & 2) > 0) {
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
        
    	// Only a visible strip is refreshed; once the close button makes it INVISIBLE, the old
    	// bitmap stays. Without a tagged BannerItem, the packaged banner_h or banner_w drawable is
    	// used, so a switch to landscape with no banner for today shows banner_w.
    	ViewGroup bnVG = (ViewGroup)findViewById(R.id.layout_fbanner);
    	if(bnVG != null && bnVG.getVisibility() == View.VISIBLE ) {
    		ImageView ivBanner = (ImageView)findViewById(R.id.ivBanner);
    		BannerItem bi = null;
    		if(ivBanner.getTag() != null) {
    			bi = (BannerItem)ivBanner.getTag();
    		}
        	
	    	if(newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
	    		if(bi != null) ivBanner.setImageBitmap(bi.getPhotoBitmap_h(this));
	    		else ivBanner.setImageResource(R.drawable.banner_h);
	    	}
	    	else if(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
	    		if(bi != null) ivBanner.setImageBitmap(bi.getPhotoBitmap_w(this));
	    		else ivBanner.setImageResource(R.drawable.banner_w);
	    	}
    	}
	}
}

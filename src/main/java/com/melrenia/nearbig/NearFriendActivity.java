/*
 * Hosts a screen with a fragment slot, a banner strip and ad views, and takes its orientation from
 * the stored screen mode. onCreate runs in a fixed order: orientation, theme and the custom-title
 * window feature come before super.onCreate and setContentView, then the title layout, banner
 * setup and ad creation follow. The activity registers itself with BannerManager, whose notify and
 * cancel calls are posted to the handler. bannerNotifyRun then draws the stored values into
 * channel 1, channel 2 or both. Ad views are resumed, paused and destroyed along with the
 * activity.
 */
package com.melrenia.nearbig;

import android.app.Activity;
import android.app.Fragment;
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

import com.melrenia.nearbig.ad.AdViewManager;
import com.melrenia.nearbig.conf.NMConfiguration;
import com.melrenia.nearbig.data.BannerItem;
import com.melrenia.nearbig.manager.BannerManager;

import net.daum.adam.publisher.AdView;

public class NearFriendActivity extends Activity implements BannerManager.BannerNotifyListener {
	
	private AdView adView = null;
	private com.google.android.gms.ads.AdView adMob = null;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        // Screen mode 1 locks portrait, 2 locks landscape, and any other value lets the sensor
        // decide.
        NMConfiguration conf = NMConfiguration.getInstance(NearFriendActivity.this);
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
        // Window features must be requested before setContentView, so this call and setTheme stay
        // above it, while setFeatureInt for the title layout works only after content is set.
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);		
        super.onCreate(savedInstanceState);
        setContentView(R.layout.nearfriends_activity);
        
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.titlebar_left);
        
        
        // Without the extra the mode falls back to EXEC_NFTYPE_PROPOSEFRNDS; only EXEC_NFTYPE_WIFI
        // shows the banner strip here and loads the AdMob ad below.
        int _execMode = getIntent().getIntExtra("_execMode", NearbigDef.EXEC_NFTYPE_PROPOSEFRNDS);
        if( _execMode == NearbigDef.EXEC_NFTYPE_WIFI ) {
        	findViewById(R.id.layout_fbanner).setVisibility(View.VISIBLE);
        }
        // Banner setup needs the inflated views, so it runs after setContentView; the two
        // transfer-channel rows are then hidden until bannerNotifyRun shows one.
        initBannerConf();
        
        ((ViewGroup)findViewById(R.id.ll_filetrans_ch1)).setVisibility(View.GONE);
        ((ViewGroup)findViewById(R.id.ll_filetrans_ch2)).setVisibility(View.GONE);        
        
        if (NeMoimActivity.getInstance() != null)
        	NeMoimActivity.getInstance().closePopviewBanner();        
        
        // makeAdView returns the Daum AdView at index 0 and the AdMob view at index 1; either may
        // be null, and each later use checks for that.
        Object[] objAd = AdViewManager.makeAdView(this);
		
		adView = (AdView)objAd[0];
		adMob = (com.google.android.gms.ads.AdView)objAd[1];
		
		if( _execMode == NearbigDef.EXEC_NFTYPE_WIFI ) {
			requestAdView();
		}
    }
    
    @Override
	public void onResume() {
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
		// Ads are paused before super.onPause, mirroring onResume where they resume after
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
    		// Each ad is detached from llBanner before it is destroyed, and its field is nulled so
    		// a repeated call skips it.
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
    // banner start
    View.OnClickListener _bannerClick = new View.OnClickListener() {
    	// The close button hides the banner strip as INVISIBLE, so its space stays in the layout;
    	// the banner image opens its BannerItem link through ACTION_VIEW. An image without a tag,
    	// as when there is no banner for today, does nothing on click.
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
     * Created while the activity is constructed on the main thread, so everything posted to it
     * runs there.
     */
    Handler handlerBanner = new Handler();
    /**
     * These hold the last notification. They are written on the main thread just before each view
     * update, so the latest values are shown last.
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
				
				// Bit 1 selects channel 1 and bit 2 selects channel 2, so notiType 3 writes the
				// same text and rate to both rows. A rate of 0 resets the bar maximum to 100; any
				// other rate keeps the current maximum, so a rate of 40 shows 40 of it.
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
     * Registers this activity as BannerManager's listener, hides the close button, and loads
     * today's banner into ivBanner, tagged so a click can open its link. Portrait uses the _h
     * bitmap and landscape the _w bitmap; any other orientation leaves the image unset.
     */
    private void initBannerConf() {
		BannerManager.getInstance(this).setBannerListener(NearFriendActivity.this);
		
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
		// notify may be called off the main thread, so it posts the values, which are stored and
		// shown on the main thread.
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
				// Only the rows named by the bits are hidden, along with the close button; the
				// banner strip itself stays visible.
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
	// banner end
	
	@Override
    public void onBackPressed() {
		// The fragment in fragment_place is cast to NearFriendFragment and gets the back press
		// first; when it reports it handled, the activity does not close.
		Fragment fragment = getFragmentManager().findFragmentById(R.id.fragment_place);
		
		if(fragment != null && ((NearFriendFragment)fragment).onBackPressed()) {
			return;
		}
		super.onBackPressed();
    }

	public void requestAdView() {
		// isShown is true only when the view and all its ancestors are visible, so a load is
		// requested only while the ad is not on screen.
		if (adMob != null && !adMob.isShown()) {
			adMob.loadAd(NMConfiguration.ADMOB_REQUEST);
		}
	}
}

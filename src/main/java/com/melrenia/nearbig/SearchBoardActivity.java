/*
 * Hosts a two-tab screen: two badge buttons swap a board-list fragment or a near-friend fragment
 * into one placeholder, and a footer area shows the day's banner image, ads and file-transfer
 * progress. onCreate has to set orientation, theme and the custom title before the content view
 * exists, then it selects the first tab and sets up the banner and ads. BannerManager calls notify
 * and cancel as listener callbacks. Both post their view work to one Handler, and notify passes
 * its values to bannerNotifyRun through shared fields.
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

public class SearchBoardActivity extends Activity implements View.OnClickListener, BannerManager.BannerNotifyListener {

	
	/**
	 * Created once in onCreate and set as the arguments of every tab fragment, so both tabs
	 * receive the same Bundle instance.
	 */
	private Bundle _bundle                        = null;
	private AdView adView                         = null;
	private com.google.android.gms.ads.AdView adMob = null;
	
	/**
	 * A Button click (the close button) hides the whole footer, and INVISIBLE keeps its space. Any
	 * other view opens the link of the BannerItem stored as its tag. An untagged view does
	 * nothing.
	 */
	View.OnClickListener _bannerClick = new View.OnClickListener() {
    	public void onClick(View v) {
		    if (v instanceof Button) {
		    	findViewById(R.id.layout_fbanner).setVisibility(View.INVISIBLE);
		    } else {
		    	if (v.getTag()!=null && v.getTag() instanceof BannerItem) {
		    		BannerItem bi = (BannerItem)v.getTag();
		    		
		    		Intent i = new Intent(Intent.ACTION_VIEW);
		    		Uri u = Uri.parse(bi.getLink());
		    		i.setData(u);
		    		startActivity(i);
		    	}
		    }
	    }
	};
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {

        NMConfiguration conf = NMConfiguration.getInstance(this);
		// Mode 1 locks portrait, mode 2 locks landscape, and any other value follows the sensor.
		if (conf.getScreenMode()==1) {
			setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		} else if (conf.getScreenMode()==2) {
			setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		} else {
			setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_SENSOR);
		}
		// The theme and the custom title feature must be requested before super.onCreate and
		// setContentView, because window features cannot be requested once content has been added.
		setTheme(R.style.custom_titlebar);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		
		super.onCreate(savedInstanceState);
		
		_bundle = new Bundle();

		setContentView(R.layout.nearsearch_activity);
		
		// The custom title layout can only be installed after setContentView, once the feature has
		// been requested.
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.titlebar_left);
		
		findViewById(R.id.button_layout).setVisibility(View.GONE);
		
        BadgeButton btnSF0 = (BadgeButton)findViewById(R.id.btnSTF0);
        btnSF0.setText( getString(R.string.lb_common_shared) );
        btnSF0.setOnClickListener(this);
		
        BadgeButton btnSF1 = (BadgeButton)findViewById(R.id.btnSTF1);
        btnSF1.setText( getString(R.string.lb_nearsearch_people) );
        btnSF1.setOnClickListener(this);

        // Calls the click handler directly with the first button, so the screen opens on the board
        // tab with its button drawn as checked.
        onClick(btnSF0);

		findViewById(R.id.layout_fbanner).setVisibility(View.VISIBLE);
		initBannerConf();
		// Index 0 holds the AdView and index 1 the AdMob view. The lifecycle methods check each
		// for null before using it.
		Object[] objAd = AdViewManager.makeAdView(this);
		adView = (AdView)objAd[0];
		adMob = (com.google.android.gms.ads.AdView)objAd[1];
		requestAdView();
	}

	public void onClick(View v) {
		
        Fragment fr;
     // get the current fragment manager
        FragmentManager fm = getFragmentManager();
        
        BadgeButton btnSF0 = (BadgeButton)findViewById(R.id.btnSTF0);
        BadgeButton btnSF1 = (BadgeButton)findViewById(R.id.btnSTF1);
        
        // Any view other than btnSTF0 selects the near-friend tab. Each click builds a new
        // fragment rather than reusing the old one.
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
        
		// show the selected tab's fragment
        FragmentTransaction fragmentTransaction = fm.beginTransaction();
        // The transaction is not added to the back stack, so Back does not return to the previous
        // tab.
        fragmentTransaction.replace(R.id.fragment_place, fr);
        fragmentTransaction.commit();
	}

	@TargetApi(Build.VERSION_CODES.M)
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// The code ignores grantResults and checks both contacts permissions again. The
		// address-book intent is sent only when both are currently held.
		if (requestCode == 60001) {
			boolean bWRITE_CONTACTS = 
					AppPermissionUtil.checkSelfPermission(this, Manifest.permission.WRITE_CONTACTS);
			boolean bREAD_CONTACTS = 
					AppPermissionUtil.checkSelfPermission(this, Manifest.permission.READ_CONTACTS);
			
			if (bWRITE_CONTACTS && bREAD_CONTACTS) {
				AppPermissionUtil.sendIntentCheckAddrbook(this);
			}
		}
	}
	
	@Override
	public void onBackPressed() {
        FragmentManager fm = getFragmentManager();
		Fragment fr = fm.findFragmentById(R.id.fragment_place);
		// The board fragment gets the first chance to handle Back. The default behaviour runs only
		// when the current fragment is not a board fragment or its onBackPressed returns false.
		if (fr == null || !(fr instanceof BoardListViewLmFragment) || 
			!((BoardListViewLmFragment)fr).onBackPressed()) {
			super.onBackPressed();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		if (adView!=null) {
			adView.resume();
		}
		if (adMob!=null) {
			adMob.resume();
		}
	}
	
	@Override
	public void onPause() {
		// The ads are paused before super.onPause, mirroring onResume, which resumes them after
		// super.onResume.
		if (adView!=null) {
			adView.pause();
		}
		if (adMob!=null) {
			adMob.pause();
		}
		super.onPause();
	}	

	@Override
	protected void onDestroy() {
		// Each ad view is detached from llBanner before it is destroyed, then nulled so onResume,
		// onPause and requestAdView skip it.
		if (adView!=null) {
			LinearLayout relativeLayout = (LinearLayout)findViewById(R.id.llBanner);
		    relativeLayout.removeView(adView);
			adView.destroy();
			adView = null;
		}
		if (adMob!=null) {
			LinearLayout relativeLayout = (LinearLayout)findViewById(R.id.llBanner);
		    relativeLayout.removeView(adMob);
			adMob.destroy();
			adMob = null;
		}
		super.onDestroy();
	}
	
    public void requestAdView() {       
        // Skipped while the ad is already on screen.
        if (adMob!=null && !adMob.isShown()) {
            adMob.loadAd(NMConfiguration.ADMOB_REQUEST);
        }
    }	
	
	private void initBannerConf() {
    	// Registers this activity as the listener whose notify and cancel methods BannerManager
    	// calls.
    	BannerManager.getInstance(this).setBannerListener(this);
    	
		Button btnBClose = (Button)findViewById(R.id.btnBClose);
		btnBClose.setOnClickListener (_bannerClick);
		btnBClose.setVisibility(View.GONE);
		
		ImageView ivBanner = (ImageView)findViewById(R.id.ivBanner);
		ivBanner.setOnClickListener (_bannerClick);
		
		BannerItem bi = BannerManager.getInstance(this).getTodayBanner();
		if (bi!=null) {
			// The banner is stored as the image's tag, so the click handler and
			// onConfigurationChanged can reach it later.
			ivBanner.setTag(bi);

			DisplayMetrics displaymetrics = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
			int heightPixels = displaymetrics.heightPixels;
			int widthPixels = displaymetrics.widthPixels;
			
	        Configuration mConfig = getResources().getConfiguration();
			// Portrait uses the _h bitmap and landscape the _w bitmap. Any other orientation
			// leaves the image unset.
			if (mConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
		    	ivBanner.setImageBitmap(bi.getPhotoBitmap_h(this));			
			} else if (mConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
		    	ivBanner.setImageBitmap(bi.getPhotoBitmap_w(this));			
			}
		}
	}		
	
	/**
	 * Written by the runnable posted in notify just before bannerNotifyRun reads them on the same
	 * handler, so each run draws the values of its own notification.
	 */
	private int _BNnotiType;
	private long _BNnotiOwner;
	private String _BNnotiInfo;
	private int _BNnotiFileTransRate;
	Handler handlerBanner = new Handler();
	/**
	 * Shows the footer, asks for an ad, then fills each channel whose bit is set in the type. For
	 * example, type 2 with rate 40 shows only the channel-2 row with progress 40, while type 3
	 * writes the same text and rate to both rows.
	 */
	private Runnable bannerNotifyRun = new Runnable() {
		public void run() {
		    ViewGroup bnVG = (ViewGroup)findViewById(R.id.layout_fbanner);
		    if (bnVG != null) {
		    	bnVG.setVisibility(View.VISIBLE);
		    	
		    	requestAdView();
		    	
		    	ViewGroup vgFCH1 = (ViewGroup)findViewById(R.id.ll_filetrans_ch1);
		    	ViewGroup vgFCH2 = (ViewGroup)findViewById(R.id.ll_filetrans_ch2);
		    	
		    	// bit 1: channel 1, bit 2: channel 2
		    	if ((_BNnotiType&1)>0) {
			    	ImageView ivIcon = (ImageView)findViewById(R.id.status_icon_ch1);
			    	ivIcon.setVisibility(View.GONE);
			    	
		    		TextView tvInfo = (TextView)bnVG.findViewById(R.id.status_text_ch1);
		    		tvInfo.setText(_BNnotiInfo);
		    		
			    	ProgressBar pbar = (ProgressBar)bnVG.findViewById(R.id.status_progress_ch1);
			    	// The max is reset to 100 only when the rate is 0, at the start of a transfer.
			    	// Later rates are plotted on that scale.
			    	if (_BNnotiFileTransRate==0) {
			    		pbar.setMax(100);
			    	}
			    	pbar.setProgress(_BNnotiFileTransRate);
			    	
					vgFCH1.setVisibility(View.VISIBLE);

		    	}
		    	if ((_BNnotiType&2)>0) {
			    	ImageView ivIcon = (ImageView)findViewById(R.id.status_icon_ch2);
			    	ivIcon.setVisibility(View.GONE);
		    		
		    		TextView tvInfo = (TextView)bnVG.findViewById(R.id.status_text_ch2);
		    		tvInfo.setText(_BNnotiInfo);
		    		
			    	ProgressBar pbar = (ProgressBar)bnVG.findViewById(R.id.status_progress_ch2);
			    	if (_BNnotiFileTransRate==0) {
			    		pbar.setMax(100);
			    	}
			    	pbar.setProgress(_BNnotiFileTransRate);
			    	
					vgFCH2.setVisibility(View.VISIBLE);

		    	}
				// layout_banner is made visible even when the type has neither channel bit set.
				findViewById(R.id.layout_banner).setVisibility(View.VISIBLE);
	        }
		}
	};
	
	/**
	 * Posts the values with the view update, so each notification is stored in the fields and
	 * drawn on the handler's thread.
	 */
	public void notify(final int notiType,final long owner,final String notiInfo,final int notiFileTransRate) {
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
	 * Uses the same bit layout as notify: type 3 hides both channel rows. The close button is
	 * hidden too, but the footer and layout_banner stay visible.
	 */
	public void cancel(final int notiType) {
		handlerBanner.post(new Runnable() {
			public void run() {
				if ((notiType&1)>0) {
				    ViewGroup bnVG = (ViewGroup)findViewById(R.id.ll_filetrans_ch1);
				    bnVG.setVisibility(View.GONE);
				    findViewById(R.id.btnBClose).setVisibility(View.GONE);
				}
				if ((notiType&2)>0) {
				    ViewGroup bnVG = (ViewGroup)findViewById(R.id.ll_filetrans_ch2);
				    bnVG.setVisibility(View.GONE);
				    findViewById(R.id.btnBClose).setVisibility(View.GONE);
				}
			}
		});		
	}
	
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		
		ViewGroup bnVG = (ViewGroup)findViewById(R.id.layout_fbanner);
		// Runs only while the footer is visible. It swaps the banner to the bitmap for the new
		// orientation, or to the bundled banner_h or banner_w drawable when no BannerItem is
		// tagged.
		if (bnVG!=null && bnVG.getVisibility()==View.VISIBLE) {
			ImageView ivBanner = (ImageView)findViewById(R.id.ivBanner);
			BannerItem bi = null;
			if (ivBanner.getTag()!=null) {
				bi = (BannerItem)ivBanner.getTag();
			}
			if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
				if (bi != null) {
					ivBanner.setImageBitmap(bi.getPhotoBitmap_h(this));
				} else {
					ivBanner.setImageResource(R.drawable.banner_h);
				}
			} else if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
				if (bi != null) {
					ivBanner.setImageBitmap(bi.getPhotoBitmap_w(this));
				} else {
					ivBanner.setImageResource(R.drawable.banner_w);
				}
			}
		}
	}}

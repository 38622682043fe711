/*
 * Full-screen pager activity that shows the attachments of a bookmark item passed in the launching
 * intent. onCreate keeps only attachments of type 1 or 2 in _mItems, finds the start page by
 * matching the requested file id, and binds a pull-to-refresh pager, with pulling disabled, to the
 * inner ImageAdapter. Type 1 pages load through Glide with a custom model loader, using a scaled
 * local thumbnail as the placeholder. Type 2 pages get a page but no image request. The header
 * shows "n/total", which is refreshed when scrolling settles, and fades in or hides as the touch
 * image reports pan and zoom status.
 */
package com.melrenia.nearbig.gallery;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.MimeTypeMap;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.BitmapImageViewTarget;
import com.melrenia.app.ViewTouchImage;
import com.melrenia.nearbig.EzActivity;
import com.melrenia.nearbig.ImageDownloaderSetter;
import com.melrenia.nearbig.R;
import com.melrenia.nearbig.conf.NMConfiguration;
import com.melrenia.nearbig.data.WifiTagBookmarkItem;
import com.melrenia.nearbig.listener.AsyncTaskerUIListener;
import com.melrenia.nearbig.wifitag.WIAttachFile;
import com.melrenia.nearbig.wifitag.WIAttachFileFetcher;
import com.melrenia.nearbig.wifitag.WifiTagBookmarkAttachFileInfoModelLoader;
import com.melrenia.util.AndroidTools;
import com.melrenia.util.ImageUtils;
import com.melrenia.util.ToolTip;
import com.handmark.pulltorefresh.extras.viewpager.PullToRefreshViewPager;
import com.handmark.pulltorefresh.library.PullToRefreshBase;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;

public class ImageViewPager4WB extends EzActivity implements ViewPager.OnPageChangeListener, View.OnClickListener, AsyncTaskerUIListener, ViewTouchImage.PanAndZoomListener{
	
	private PullToRefreshViewPager _pullToRefreshViewPager;
	
	private ArrayList<WIAttachFile> _mItems = new ArrayList<WIAttachFile>();
	
	private TextView _tvTitle = null;
	private View layoutHeader = null;
	private View layoutFooter = null;
	private TextView _tvInfo = null;
	
	private WifiTagBookmarkItem _wifiItem;
	
	private int _viewWidth = 0;
	private int _viewHeight = 0;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Orientation is requested from the screen mode both before and after super.onCreate and
		// setContentView: 1 is portrait, 2 is landscape, and any other value follows the sensor.
		NMConfiguration conf = NMConfiguration.getInstance(this);
		if(conf.getScreenMode() == 1)
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		else if(conf.getScreenMode() == 2)
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		else 
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.gallery_viewpager);
		
		if(NMConfiguration.getInstance(this).getScreenMode() == 1)
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		else if(NMConfiguration.getInstance(this).getScreenMode() == 2)
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		else 
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
		
		// The header is kept so that onPageScrollStateChanged and onPanZoomChanged can toggle its
		// visibility.
		layoutHeader = findViewById(R.id.layoutHeader);
		
		_tvTitle = (TextView) findViewById(R.id.tvTitle);
		Button btnClose = (Button) findViewById(R.id.btnClose);
		btnClose.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Close returns RESULT_OK with fileType 1 and the same bookmark item that was read
				// from the intent.
				Intent ret = new Intent();
				ret.putExtra("fileType", 1);
				ret.putExtra("retWifiItem", _wifiItem);
				setResult(Activity.RESULT_OK, ret);
				finish(); 
				
			}
		});
		
		Button btnSave = (Button) findViewById(R.id.btnSave);
		btnSave.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// The pager index maps straight into _mItems, because the adapter builds its pages
				// from that list in the same order.
				int curItemPos = _pullToRefreshViewPager.getRefreshableView().getCurrentItem();
				WIAttachFile item = _mItems.get(curItemPos);
				
				// One cache name, built from the item's sKey and the attachment's file id, is used
				// under both the temp directory (source) and the save directory (target), so the
				// saved file keeps the cached name.
				String url = WifiTagBookmarkItem.getCacheFileName(String.valueOf(_wifiItem.getsKey()), false, String.valueOf(item.fileId));
				
				String filePath = null;
				String savePath = null;
				String mimeType = null;
				try {
					filePath = NMConfiguration.getInstance(ImageViewPager4WB.this).getNearFileTmpPath()+File.separator+url;
					savePath = NMConfiguration.getInstance(ImageViewPager4WB.this).getNearFileSFDirPath()+File.separator+url;
					// The MIME type is taken from the temp copy, and it is later passed to
					// MediaStore for the saved file.
					mimeType = ImageUtils.GetImageMimeType(filePath);
					String ext = ToolTip.getFileExtention(savePath);
					// When the name has no extension, one is appended from the MIME type detected
					// from the temp copy.
					if(ext.length()==0){
						savePath += "." + MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType);
					}
					
					File src = new File(filePath);
					File to = new File(savePath);
					
					// An existing target is neither copied again nor re-registered with
					// MediaStore, but the toast still shows. Any exception is printed and a
					// failure toast is shown.
					if(!to.exists()){
						AndroidTools.copyFile(src,to);
						addImage2Gallery(to, mimeType);
					}
					
					Toast.makeText(ImageViewPager4WB.this, R.string.msg_common_save, Toast.LENGTH_SHORT).show();
					
				}catch(Exception e){
					e.printStackTrace();
					Toast.makeText(ImageViewPager4WB.this, R.string.msg_common_save_fail, Toast.LENGTH_SHORT).show();
				}
			}
		});
		
		
		// The loop below reads the attachment array straight from this extra.
		_wifiItem = getIntent().getParcelableExtra("_wifiItem");
		// If the extra is absent the id defaults to 0, and if no kept item matches, itemPos stays
		// 0. Example: types [3,1,2] with ids [5,7,9] and a requested id of 9 keep ids 7 and 9, so
		// itemPos is 1 and the title reads "2/2".
		long _itemFileId = getIntent().getLongExtra("_itemFileId", 0);
		
		int itemPos = 0;
		// keep only image (1) and type 2 attachments
		for(int i=0; i<_wifiItem.getWiAttachFiles().length; i++) {
			WIAttachFile batf = _wifiItem.getWiAttachFiles()[i];
			if(batf.fileType == 1 || batf.fileType == 2) {
				_mItems.add(batf);
				// If the same id appears more than once, the last match sets the start page.
				if(batf.fileId == _itemFileId) {
					itemPos = _mItems.size()-1;
				}
			}
		}
		
		// The title is set here because the start page is applied below before the page listener
		// is registered, so that first move does not pass through onPageScrollStateChanged.
		setPageInfo(itemPos, _mItems.size());
		
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		_viewWidth = metrics.widthPixels;
		// Every page is sized to the full width and 60 pixels less than the full height. Example:
		// a 1080x1920 display gives pages of 1080x1860.
		_viewHeight = metrics.heightPixels-60;
		
		_pullToRefreshViewPager = (PullToRefreshViewPager) findViewById(R.id.pull_refresh_viewpager);
		// With pulling disabled, the widget acts as a plain ViewPager.
		_pullToRefreshViewPager.setMode(PullToRefreshBase.Mode.DISABLED);
		_pullToRefreshViewPager.getRefreshableView().setAdapter(new ImageAdapter(this));
		_pullToRefreshViewPager.getRefreshableView().setCurrentItem(itemPos);
		_pullToRefreshViewPager.getRefreshableView().setOnPageChangeListener(this);

		initFooterInfo();
	}
	
	private void setPageInfo(int current,int total){
		if(_tvTitle!=null) _tvTitle.setText( (current+1) + "/"+ total );
	}

	private void initFooterInfo(){	
		if(layoutFooter == null) layoutFooter = findViewById(R.id.layoutFooter);
		layoutFooter.setVisibility(View.GONE);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.btnReply) {

		}else if (v.getId() == R.id.btnSympathy) {
		}
		
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
	    super.onConfigurationChanged(newConfig);
	    
	    // Only pages instantiated after this use the new size, since existing pages keep the
	    // layout params they were given.
	    DisplayMetrics metrics = getResources().getDisplayMetrics();
		_viewWidth = metrics.widthPixels;
		_viewHeight = metrics.heightPixels-60;
	    
	}

	/**
	 * Reads the activity's _mItems directly, so the page count follows that list.
	 */
	private class ImageAdapter extends PagerAdapter implements ImageDownloaderSetter {

		Context _context;
		private LayoutInflater mInflater;

		public ImageAdapter(Context c){
			_context = c;
			mInflater = LayoutInflater.from(c);
		}

		public WIAttachFile getItem(int position){
			// Returns null for any position past the end, in which case instantiateItem adds
			// nothing and returns null.
			return (_mItems != null && _mItems.size() > position) ? _mItems.get(position) : null;
		}

		@Override
		public int getCount() {
			return _mItems.size();
		}
		
		@Override
		public View instantiateItem(ViewGroup container, int position) {
			View layoutView = null;
			WIAttachFile batf = getItem(position);
			if (batf != null) {
				// The layout is inflated with no parent, so its layout params are set explicitly
				// below.
				layoutView = mInflater.inflate(R.layout.gallery_vf_item, null);
				ProgressBar pbLoading = null;
				
				// Only the page at position 0 passes its progress bar on. Other pages pass null to
				// the model loader and the target, so onResourceReady has no bar to hide.
				if(position == 0) {
					pbLoading  = (ProgressBar) layoutView.findViewById(R.id.pbLoading);
				}
				
				layoutView.setLayoutParams(new FrameLayout.LayoutParams(_viewWidth, _viewHeight));
				layoutView.setVisibility(View.VISIBLE);
				layoutView.setTag(batf);

				ViewTouchImage ivImage = (ViewTouchImage) layoutView.findViewById(R.id.ivImagePhoto);
				ivImage.setPanAndZoomListener(ImageViewPager4WB.this);
				
				if(batf.fileType == 1) {
					BitmapDrawable drawableThumb = null;
					try {
						// The placeholder is decoded from the path the fetcher's getId() returns,
						// then scaled to the attachment's fileW by fileH. If the decode or the
						// scaling throws, the trace is printed and the placeholder stays null.
						WIAttachFileFetcher biaFileFetcher = new WIAttachFileFetcher(_context, batf,true);
						Bitmap bitmapThumb = BitmapFactory.decodeFile(biaFileFetcher.getId());
						int thumbImgW = batf.fileW;
						int thumbImgH = batf.fileH;
						bitmapThumb = Bitmap.createScaledBitmap(bitmapThumb, thumbImgW, thumbImgH, false);
						drawableThumb = new BitmapDrawable(getResources(), bitmapThumb);
					}catch(Exception e) { e.printStackTrace(); }

					final ProgressBar bar = pbLoading;
					
					// Disk caching is turned off for this load, and R.drawable.image_error is
					// shown if the load fails.
					Glide.with(_context)
					.using(new WifiTagBookmarkAttachFileInfoModelLoader(_context, pbLoading, false))
					.load(batf)
					.asBitmap()
					.placeholder(drawableThumb)
					.diskCacheStrategy(DiskCacheStrategy.NONE)
					.error(R.drawable.image_error)
					.into(new BitmapImageViewTarget(ivImage) {
						@Override
						public void onResourceReady(Bitmap bitmap, GlideAnimation anim) {
							super.onResourceReady(bitmap, anim);
							if(bar != null) {
								// Hiding the bar is posted to a Handler rather than done at once.
								// If the bar's tag is a BaseAdapter, that adapter is also told its
								// data changed.
								final Handler handler = new Handler();
								handler.post(new Runnable() {

									@Override
									public void run() {
										bar.setVisibility(View.GONE);
										if(bar.getTag() != null && bar.getTag() instanceof BaseAdapter) {
											((BaseAdapter)bar.getTag()).notifyDataSetChanged();
										}
									}
								});

							}
						}
					});

				}
				

				// addView with a width and height of -1 (MATCH_PARENT) builds new layout params,
				// which replace the fixed size set above.
				container.addView(layoutView, -1, -1);
			}
			return layoutView;
		}


		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View)object);
		}
		@Override
		public boolean isViewFromObject(View view, Object object) {
			// Each page is keyed by its own root view, which instantiateItem returns and
			// destroyItem removes.
			return view == object;
		}

		@Override
		public void setImage(ImageView iv, Bitmap bmp) {
			// The bitmap is scaled to fill the display width when the rotation is 0 or 180, and to
			// fill the display height otherwise, then centred. Example: on a 1080x1920 portrait
			// display, a 540x540 bitmap gets a scale of 2. The first translate(1,1) becomes (2,2)
			// after scaling, then centring adds (0, 960-540=420), ending at (2,422).
			iv.setImageBitmap(bmp);

			// get device rotation
			Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
			int rotation = display.getRotation();
			int orientation;

			if (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180) {
			// portrait
				orientation = 0;
			} else {
			// landscape
				orientation = 1;
			}

			Matrix matrix = new Matrix();
			float scale = 0;
			float trans_x = 0;
			float trans_y = 0;

			// scale image to the display size
			matrix.setTranslate(1f, 1f);
			if(orientation == 0) {
				scale = (float) (getWindowManager().getDefaultDisplay().getWidth())/(float)bmp.getWidth();

				matrix.postScale(scale, scale);
				iv.setImageMatrix(matrix);

			}else if(orientation == 1) {
				scale = (float) (getWindowManager().getDefaultDisplay().getHeight())/(float)bmp.getHeight();
				matrix.postScale(scale, scale);

				iv.setImageMatrix(matrix);
			}

			// center image on screen
			trans_x = (getWindowManager().getDefaultDisplay().getWidth() / 2.0f) - (bmp.getWidth() * scale / 2.0f);
			trans_y = (getWindowManager().getDefaultDisplay().getHeight() / 2.0f) - (bmp.getHeight() * scale / 2.0f);
			matrix.postTranslate(trans_x, trans_y);
			iv.setImageMatrix(matrix);


		}
	}

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        
    }	

	/**
	 * Registers the copied file by its absolute path in the external images table. Any exception
	 * reaches the save handler's catch, which shows the failure toast.
	 */
	public void addImage2Gallery(final File file, String mimeType) throws Exception {
	    ContentValues values = new ContentValues();
	    values.put(MediaStore.Images.Media.DATA, file.getAbsolutePath());
	    values.put(MediaStore.Images.Media.MIME_TYPE, mimeType);
	    getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);

	}

	@Override
	public void onPageScrollStateChanged(int state) {
		// State 0 is the idle state, so the title, header and footer are settled once a swipe ends
		// rather than on every page selection.
		if(state==0){
			setPageInfo(_pullToRefreshViewPager.getRefreshableView().getCurrentItem(), _mItems.size()); 
			if(layoutHeader != null) layoutHeader.setVisibility(View.VISIBLE);
			if(layoutFooter != null) layoutFooter.setVisibility(View.GONE);
		}
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		
	}

	@Override
	public void onPageSelected(int position) {
		
	}

	@Override
	public void preExecute(int cmdType, String... strData) {
	}

	/**
	 * Responses from the async tasker are not handled here, and false is returned for every
	 * command.
	 */
	@Override
	public boolean processResponse(int cmdType, String _command, String outmode, Map _resParam) {
		return false;
	}

	@Override
	public boolean updateUI(int cmdType, String... strData) {
		return false;
	}

	@Override
	public void onPanZoomChanged(int status) {
		if(layoutHeader != null) {
			if(status == 0) {
				// Status 0 fades the header in only when it has no animation, or its animation has
				// not started or has ended. While a fade is running, nothing is restarted.
				if(layoutHeader.getAnimation() == null || (layoutHeader.getAnimation() != null && (!layoutHeader.getAnimation().hasStarted() || layoutHeader.getAnimation().hasEnded()))) {
					Animation fade_in = AnimationUtils.loadAnimation(this, R.anim.fade_in);
					layoutHeader.startAnimation(fade_in);
		    		layoutHeader.setVisibility(View.VISIBLE);
		    	}
			}else {
				// Any non-zero status hides the header at once as INVISIBLE, which keeps its
				// layout space so the pages do not shift.
				layoutHeader.setVisibility(View.INVISIBLE);
			}
    	}
		
		// The footer is forced hidden on every pan or zoom change, whatever the status.
		if(layoutFooter != null) layoutFooter.setVisibility(View.GONE);
	}

}

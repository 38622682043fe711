/*
 * Shows the attachments of one board item as swipeable full-screen pages, with a header holding a
 * page counter and a footer holding reply and like counts. onCreate reads the board item from the
 * intent, keeps only attachments with fileType 1 or 2, and hands them to ImageAdapter inside a
 * pull-to-refresh pager with pulling turned off. Only fileType 1 pages load an image: a thumbnail
 * decoded from a local file is the placeholder while Glide loads the full bitmap with no disk
 * cache. Footer buttons open the reply writer, the reply list or the like list, or send a like
 * request through DoBoardNetWorker. Counts that come back from child activities or from the
 * network are written into _bitem and the footer is redrawn. Pan and zoom hide the header and
 * footer, which fade back in when the mode returns to 0 and are shown again when paging settles.
 */
package com.melrenia.nearbig.gallery;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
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
import com.melrenia.nearbig.board.BoardListViewLmActivity;
import com.melrenia.nearbig.board.BoardWriteActivity;
import com.melrenia.nearbig.conf.NMConfiguration;
import com.melrenia.nearbig.data.BIAttachFile;
import com.melrenia.nearbig.data.BoardItem;
import com.melrenia.nearbig.glide.BIAttachFileFetcher;
import com.melrenia.nearbig.glide.BoardAttachFileInfoModelLoader;
import com.melrenia.nearbig.listener.AsyncTaskerUIListener;
import com.melrenia.nearbig.protocol.BoardResponse;
import com.melrenia.nearbig.protocol.ProtocolTools;
import com.melrenia.nearbig.worker.DoBoardNetWorker;
import com.melrenia.util.AndroidTools;
import com.melrenia.util.ImageUtils;
import com.melrenia.util.ToolTip;
import com.handmark.pulltorefresh.extras.viewpager.PullToRefreshViewPager;
import com.handmark.pulltorefresh.library.PullToRefreshBase;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import com.melrenia.nearbig.protocol.BoardRequest;

/**
 * 앨범 조회하는 액티비티 
 *
 */
public class ImageViewPager4BD extends EzActivity implements ViewPager.OnPageChangeListener, View.OnClickListener, AsyncTaskerUIListener, ViewTouchImage.PanAndZoomListener {
	/**
	 * Request codes for the child activities; onActivityResult does not check them, so any
	 * RESULT_OK result whose board number matches updates the counts.
	 */
	private static final int WRITE_REPLY = 1020;
	private static final int REQ_REPLYLIST = 1160;
	private static final int REQ_SYMPLIST = 1170;
	/**
	 * Attachments shown as pages; pager positions index this filtered list, not biAttachFiles.
	 */
	private ArrayList<BIAttachFile> _mItems = new ArrayList<BIAttachFile>();
	private PullToRefreshViewPager _pullToRefreshViewPager;
	private BoardItem _bitem;

	private TextView _tvTitle = null;
	private View layoutHeader = null;
	private View layoutFooter = null;
	private TextView _tvInfo = null;
	
	/**
	 * Size given to each inflated page: the display width, and the display height minus 60 pixels.
	 * It is recomputed on configuration change, but pages that already exist keep the size they
	 * were built with.
	 */
	private int _viewWidth = 0;
	private int _viewHeight = 0;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		// Screen mode 1 locks portrait, 2 locks landscape, and any other value follows the sensor;
		// the same rule is applied again after the layout is set.
		if (NMConfiguration.getInstance(this).getScreenMode() == 1){
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		} else if (NMConfiguration.getInstance(this).getScreenMode() == 2){
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		} else {
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
		}
		
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.gallery_viewpager);

		if (NMConfiguration.getInstance(this).getScreenMode() == 1){
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		} else if (NMConfiguration.getInstance(this).getScreenMode() == 2){
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		} else {
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
		}
		
		layoutHeader = findViewById(R.id.layoutHeader);
		_tvTitle = (TextView)findViewById(R.id.tvTitle);
		
		Button btnClose = (Button) findViewById(R.id.btnClose);                        
		btnClose.setOnClickListener(new View.OnClickListener() {  
			public void onClick(View v){  
				// Returns the current _bitem so the caller sees any reply or like counts changed
				// while this screen was open.
				Intent ret = new Intent();
				ret.putExtra("fileType", 1);
				ret.putExtra("retBoardItem", _bitem);
				setResult(RESULT_OK, ret);
				finish();  
			}  
		});     
		
		Button btnSave = (Button) findViewById(R.id.btnSave);                        
		btnSave.setOnClickListener(new View.OnClickListener() {  
			public void onClick(View v){  
				// Saves the page that is showing: its cached copy is read from the temp directory
				// and written under the same name into the save directory.
				int curItemPos = _pullToRefreshViewPager.getRefreshableView().getCurrentItem();
				BIAttachFile item = _mItems.get(curItemPos);
				String url = BoardItem.getCacheFileName(_bitem.bno, 0L, item.fileId, null);
				try {
					String filePath = NMConfiguration.getInstance(ImageViewPager4BD.this).getNearFileTmpPath() + File.separator + url;
					String savePath = NMConfiguration.getInstance(ImageViewPager4BD.this).getNearFileSFDirPath() + File.separator + url;
					
					String mimeType = ImageUtils.GetImageMimeType(filePath);
					
					String ext = ToolTip.getFileExtention(savePath);
					// A name without an extension gets one from the MIME type detected in the temp
					// file, e.g. name "abc" with image/jpeg becomes "abc.jpg".
					if (ext.length()==0){
						savePath = savePath + "." + MimeTypeMap.getSingleton().getExtensionFromMimeType( mimeType );
					}
					
					File src = new File(filePath);
					File to = new File(savePath);

					// The file is copied and added to the gallery only when the destination does
					// not exist yet. The toast shows either way, so saving the same image twice
					// reports success without copying again. Any exception shows a failure toast.
					if (!to.exists()){
						AndroidTools.copyFile(src, to);
						addImage2Gallery(to, mimeType);
					}
					Toast.makeText(ImageViewPager4BD.this, R.string.msg_common_save, Toast.LENGTH_SHORT).show();
				} catch (Exception e){
					e.printStackTrace();
					Toast.makeText(ImageViewPager4BD.this, R.string.msg_common_save_fail, Toast.LENGTH_SHORT).show();
				}
			}  
		});     

		
		// The board item extra must be present, since its attachments are read right away;
		// _itemPos indexes the filtered list and defaults to the first page.
		_bitem = getIntent().getParcelableExtra("_boardItem");
		int itemPos = getIntent().getIntExtra("_itemPos", 0);

		for (int ia=0; ia < _bitem.biAttachFiles.length;ia++) {
			BIAttachFile batf = _bitem.biAttachFiles[ia];
			if (batf.fileType==1 || batf.fileType==2){
				_mItems.add(batf);
			}
		}
		// Counter is 1-based: current 0 with total 5 shows "1/5".
		setPageInfo(itemPos, _mItems.size());
		
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		_viewWidth = metrics.widthPixels;
		_viewHeight = metrics.heightPixels - 60;

		
		_pullToRefreshViewPager = (PullToRefreshViewPager) findViewById(R.id.pull_refresh_viewpager);

		// Pulling is disabled, so the view acts as a plain ViewPager.
		_pullToRefreshViewPager.setMode(PullToRefreshBase.Mode.DISABLED);
		
		// The adapter is set before setCurrentItem, because the pager can only move to a position
		// the adapter reports.
		_pullToRefreshViewPager.getRefreshableView().setAdapter(new ImageAdapter(this));
		_pullToRefreshViewPager.getRefreshableView().setCurrentItem(itemPos);
		
		_pullToRefreshViewPager.getRefreshableView().setOnPageChangeListener(this);

		
		initFooterInfo();
	}

	private void setPageInfo(int current, int total){

		if (_tvTitle!=null){
			_tvTitle.setText((current+1) + "/" + total);
		}
	}
	
	/**
	 * Views are looked up and listeners attached only on the first call; every call shows the
	 * footer and rebuilds its text from _bitem, e.g. repCnt 3 and symCnt 5 give "<reply> 3 <unit>
	 * <like> 5 <unit>".
	 */
	private void initFooterInfo(){
		if (layoutFooter==null){
			layoutFooter = findViewById(R.id.layoutFooter);
			Button btnReply = (Button)layoutFooter.findViewById(R.id.btnReply);
			Button btnSympathy = (Button)layoutFooter.findViewById(R.id.btnSympathy); 
			_tvInfo = (TextView)layoutFooter.findViewById(R.id.tvInfo);

			btnReply.setOnClickListener(this);
			btnSympathy.setOnClickListener(this);
		} 
		layoutFooter.setVisibility(View.VISIBLE);
		String info = getString(R.string.lb_common_reply)+" "+_bitem.repCnt+" " + getString(R.string.lb_common_unit)+"  "
				+getString(R.string.lb_common_like)+" "+ _bitem.symCnt+" " + getString(R.string.lb_common_unit);
		_tvInfo.setText(info);
	}
	
	
	@Override
	public void onClick(View v) {
		// With no replies yet the writer opens in new-reply mode; otherwise the reply list opens.
		// Both return through onActivityResult.
		if (v.getId()==R.id.btnReply){

			if (_bitem.repCnt==0){
			     Intent i = new Intent(this, BoardWriteActivity.class);
			     i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			     i.putExtra("_execMode", EXEC_BOARDWRITE_REPLYNEW);
			     i.putExtra("boardItem", _bitem);
			     startActivityForResult(i, WRITE_REPLY);
			} else {
			 
				Intent it = new Intent(this, BoardListViewLmActivity.class);
				it.addFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
				it.putExtra("_execMode", EXEC_BOARDLIST_REPLY);
				it.putExtra("boardItem", _bitem);
				startActivityForResult(it, REQ_REPLYLIST);
			}
		
		} else if (v.getId()==R.id.btnSympathy){


			// A like request is sent only when the viewer does not own the item and it has no
			// likes; in every other case the like list opens. The reply to the request comes
			// through processResponse and updateUI.
			long myUopk = NMConfiguration.getInstance(this).getUOPK();
			if (_bitem.ownerUopk!=myUopk && _bitem.symCnt == 0) {
				new DoBoardNetWorker(  this, this, true, -1L).execute(Integer.toString(BoardRequest.IMODE_SYMPATHY_ADD), Long.toString(_bitem.bno));
			} else {
				
			     Intent it = new Intent(this, BoardListViewLmActivity.class);
			     it.addFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
			     it.putExtra("_execMode", EXEC_BOARDLIST_SYMPATHY);
			     it.putExtra("boardItem", _bitem);
			     startActivityForResult(it, REQ_SYMPLIST);
			}
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		DisplayMetrics metrics = getResources().getDisplayMetrics();
		_viewWidth = metrics.widthPixels;
		_viewHeight = metrics.heightPixels - 60;
	}
	
	/**
	 * Registers the file path and MIME type in the external images table of MediaStore so the
	 * gallery lists it; errors reach the caller, which shows the failure toast.
	 */
	public void addImage2Gallery(File file, String mimeType) throws Exception{
		ContentValues values = new ContentValues();
		values.put(MediaStore.Images.Media.DATA, file.getAbsolutePath());
		values.put(MediaStore.Images.Media.MIME_TYPE, mimeType);
		getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Only the three count fields are copied, and only when the returned item has the same
		// board number; data is read without a null check on RESULT_OK.
		if (resultCode==RESULT_OK){
			BoardItem re = (BoardItem) data.getParcelableExtra("retBoardItem");
			if (re!=null && _bitem.bno==re.bno){
				_bitem.repCnt = re.repCnt;
				_bitem.symCnt = re.symCnt;
				_bitem.isSymed = re.isSymed;
				initFooterInfo();
			}
		}
	}

	@Override
	public void onPageScrolled(int position, float positionOffset,
			int positionOffsetPixels) {

	}

	@Override
	public void onPageSelected(int position) {
		
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	
		// State 0 is the idle state: the counter is set from the settled page, and header and
		// footer are shown again in case zooming hid them.
		if (state == 0) {
			
			setPageInfo(_pullToRefreshViewPager.getRefreshableView().getCurrentItem(), _mItems.size());
			if (layoutHeader!=null){
				layoutHeader.setVisibility(View.VISIBLE);
			}
			if (layoutFooter!=null){
				layoutFooter.setVisibility(View.VISIBLE);
			}
		}
	}

	@Override
	public void preExecute(int cmdType, String... strData) {
	}

	@Override
	public boolean processResponse(int cmdType, String _command, String outmode, Map _resParam) {
		// For outmode "161" the board number and both counts are read, each defaulting to 0; true
		// is returned only when the board number matches. The footer is not redrawn here, only in
		// updateUI.
		if (outmode.equals("161")) {
			long bno = ProtocolTools.getLongValue(_resParam, BoardResponse.getKey(3), 0L); 
			int repCnt = ProtocolTools.getIntValue(_resParam, BoardResponse.getKey(15), 0); 
			int symCnt = ProtocolTools.getIntValue(_resParam, BoardResponse.getKey(16), 0); 
				
			if (_bitem.bno==bno){
				_bitem.repCnt = repCnt;
				_bitem.symCnt = symCnt;
				return true;
			}
		}
		return false;
	}

	@Override
	public boolean updateUI(int cmdType, String... strData) {
		// The first string is parsed as an int, -1 if unreadable; only 171 redraws the footer, and
		// false is returned every time.
		int reqCmd = ToolTip.getIntValue(strData[0], -1);

		if (reqCmd==171){
			initFooterInfo();
		}

		return false;
	}

	/**
	 * Builds one page per entry in _mItems; each page view is its own key object, matched by
	 * identity and removed from the container when the pager drops it.
	 */
	private class ImageAdapter extends PagerAdapter implements ImageDownloaderSetter {

		Context _context;
		public ImageAdapter(Context c) {
			_context = c;
			mInflater = LayoutInflater.from(c);
		}

		private LayoutInflater mInflater;

		public BIAttachFile getItem(int position) {
			// Returns null for a position past the end, and instantiateItem then adds nothing and
			// returns null.
			return  _mItems!=null && _mItems.size()>position ? _mItems.get(position) : null;
		}
		
		@Override
		public int getCount() {
			return _mItems.size();
		}

		@Override
		public View instantiateItem(ViewGroup container, int position) {
			BIAttachFile batf = getItem(position);
			View layoutView = null;
			
			if (batf!=null){
				
				final ProgressBar pbLoading;
				
				
				layoutView = mInflater.inflate(R.layout.gallery_vf_item, null);

				// Only the first page gets a progress bar; other pages pass null to the model
				// loader and skip the hide step.
				if (position==0){
					pbLoading = (ProgressBar)layoutView.findViewById(R.id.pbLoading);
				} else {
					pbLoading = null;
				}
				layoutView.setLayoutParams(new FrameLayout.LayoutParams(_viewWidth, _viewHeight));
				layoutView.setVisibility(View.VISIBLE);

				// The attachment is kept as the page tag so the page can be traced back to its
				// file.
				layoutView.setTag(batf);
				ViewTouchImage ivImage = (ViewTouchImage) layoutView.findViewById(R.id.ivImagePhoto); 
				
				ivImage.setPanAndZoomListener(ImageViewPager4BD.this);
				// 이미지를 디스크에 캐시 하지 않음.
				if (batf.fileType == 1){
					// The fetcher's id is used as a local file path; the decoded file is scaled to
					// the attachment's stored width and height. If decoding fails, decodeFile
					// returns null, createScaledBitmap throws, and the placeholder stays null.
					Drawable drawableThumb = null;
					try {
						BIAttachFileFetcher biaFileFetcher = new BIAttachFileFetcher(
								_context, batf, true, _bitem.targetMoimID);
						Bitmap bitmapThumb = Bitmap.createScaledBitmap(
								BitmapFactory.decodeFile(biaFileFetcher.getId()),
								batf.fileW, batf.fileH, false);
						drawableThumb = new BitmapDrawable(
								getResources(), bitmapThumb);
					} catch (Exception e) {
						e.printStackTrace();
					} 
					// Final copy so the anonymous target can reach the progress bar.
					final ProgressBar bar = pbLoading;
					Glide.with(_context).using(
							new BoardAttachFileInfoModelLoader(_context, pbLoading, false, _bitem.targetMoimID))
							.load(batf)
							.asBitmap()
							.placeholder(drawableThumb)
							.diskCacheStrategy(DiskCacheStrategy.NONE)
							.error(R.drawable.image_error)
							.into(new BitmapImageViewTarget(ivImage) { 
								@Override
								 public void onResourceReady(Bitmap bitmap, GlideAnimation anim) {
									super.onResourceReady(bitmap, anim);
									if (bar!=null){
										// Hiding is posted to the handler, so it runs on a later
										// turn of the main loop; a bar tagged with a BaseAdapter
										// also refreshes that adapter.
										Handler handler = new Handler();
										handler.post(new Runnable() {
											
											@Override
											public void run() {
												bar.setVisibility(View.GONE);
												if (bar.getTag()!=null && bar.getTag() instanceof BaseAdapter){
													((BaseAdapter)bar.getTag()).notifyDataSetChanged();
												}
											}
										});
									}
								}	
							});
				}
				
				// addView with a width and height gives the page new layout params of those sizes,
				// here fill-parent.
				container.addView(layoutView, FrameLayout.LayoutParams.FILL_PARENT,	FrameLayout.LayoutParams.FILL_PARENT);
			}
			return layoutView;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}
 
		/**
		 * Sets the bitmap, then builds a matrix that scales it to the display width (first branch)
		 * or height (second branch) and centres it. Example: display 1080 wide, bitmap 540 wide,
		 * first branch: scale 2 and transX = 540 - 540 = 0.
		 */
		@Override
		public void setImage(ImageView iv, Bitmap bmp) {
			iv.setImageBitmap(bmp);
			
			WindowManager winman = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
			Display display = winman.getDefaultDisplay();

	        int rotation = display.getRotation();
	        int orientation = 0;
	        // Rotations 0 and 180 take the first scaling branch, 90 and 270 the second; any other
	        // value leaves scale at 1.
	        switch(rotation) {
            case Surface.ROTATION_0:
            case Surface.ROTATION_180:
            	orientation = Configuration.ORIENTATION_LANDSCAPE;
                break;
            case Surface.ROTATION_90:
            case Surface.ROTATION_270:
            	orientation = Configuration.ORIENTATION_PORTRAIT;
                break;
	        }

			Matrix matrix = new Matrix();
			matrix.setTranslate(1f, 1f);

			float scale = 1;
			if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
				scale = (float) getWindowManager().getDefaultDisplay()
						.getWidth() / (float) bmp.getWidth();
				matrix.postScale(scale, scale);
				iv.setImageMatrix(matrix);
			} else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
				scale = (float) getWindowManager().getDefaultDisplay()
						.getHeight() / (float) bmp.getHeight();
				matrix.postScale(scale, scale);
				iv.setImageMatrix(matrix);
			}
			
			float transX, transY;
			transX = (float) (getWindowManager().getDefaultDisplay().getWidth()) / 2f
					- bmp.getWidth() * scale / 2f;
			transY = (float) (getWindowManager().getDefaultDisplay().getHeight())/ 2f
					- bmp.getHeight() * scale / 2f;
			// The centring offsets are added after the scale, so they use the scaled bitmap size.
			matrix.postTranslate(transX, transY);

			iv.setImageMatrix(matrix);
		}
	}

	/**
	 * Mode 0 fades the header and footer in, but only when no fade is already running; any other
	 * mode hides them at once, and INVISIBLE keeps their layout space.
	 */
	@Override
	public void onPanZoomChanged(int mode) {
	
		if (layoutHeader!=null){
			if (mode==0){
				
				if (layoutHeader.getAnimation()==null || 
						(layoutHeader.getAnimation()!=null && (!layoutHeader.getAnimation().hasStarted() || layoutHeader.getAnimation().hasEnded()) )){
					
					Animation fade_in = AnimationUtils.loadAnimation(this, R.anim.fade_in);
					
					layoutHeader.startAnimation(fade_in);
					layoutHeader.setVisibility(View.VISIBLE);
				}
			} else {
				layoutHeader.setVisibility(View.INVISIBLE);
			}
		}

		if (layoutFooter!=null){
			if (mode==0){
				
				if (layoutFooter.getAnimation()==null || 
						(layoutFooter.getAnimation()!=null && !layoutFooter.getAnimation().hasStarted() || layoutFooter.getAnimation().hasEnded())){
						Animation fade_in = AnimationUtils.loadAnimation(this, R.anim.fade_in);
					
						layoutFooter.startAnimation(fade_in);
						layoutFooter.setVisibility(View.VISIBLE);
				}
				
			} else {
				layoutFooter.setVisibility(View.INVISIBLE);
			}
		}		
	}
}

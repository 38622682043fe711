/*
 * A full-screen image pager for one chat room. onCreate applies the configured orientation, wires
 * the close and save buttons, and posts a load of the room's image attachments from the database
 * to the main-thread handler. The inner adapter builds one page per attachment and has Glide load
 * its bitmap through a model loader bound to the room number, hiding the page's progress bar once
 * the bitmap arrives. Save copies the cached file of the page on screen into a save directory and
 * registers it with MediaStore, after first requesting any missing storage permission. The
 * "current/total" title is refreshed when the pager settles after a scroll.
 */
package com.melrenia.nearbig.gallery;

import android.Manifest;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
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
import com.melrenia.nearbig.data.AttachFileInfo;
import com.melrenia.nearbig.data.ChatRoomInfo;
import com.melrenia.nearbig.db.MoimDBAdapter;
import com.melrenia.nearbig.glide.ChatAttachFileInfoModelLoader;
import com.melrenia.util.AndroidTools;
import com.melrenia.util.AppPermissionUtil;
import com.melrenia.util.ImageUtils;
import com.melrenia.util.ToolTip;
import com.handmark.pulltorefresh.extras.viewpager.PullToRefreshViewPager;
import com.handmark.pulltorefresh.library.PullToRefreshBase;

import java.io.File;
import java.util.ArrayList;

public class ImageViewPager4CT extends EzActivity implements PullToRefreshBase.OnRefreshListener<ViewPager>, ViewPager.OnPageChangeListener
{
	private PullToRefreshViewPager _pullToRefreshViewPager;
	private ChatRoomInfo _roomInfo;
	Handler handler;

	ImageAdapter _adapter = null;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		NMConfiguration conf = NMConfiguration.getInstance(this);
		// Screen mode 1 locks portrait, 2 locks landscape, and any other value follows the sensor.
		if (conf.getScreenMode() == 1)	{
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		} else if (conf.getScreenMode() == 2) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		} else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
		}
		super.onCreate(savedInstanceState);
		setContentView(R.layout.gallery_viewpager);
		
		// The same orientation choice is read from the configuration again and applied after the
		// layout has been set.
		if (NMConfiguration.getInstance(this).getScreenMode() == 1)	{
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		} else if (NMConfiguration.getInstance(this).getScreenMode() == 2) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		} else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
		}
		_tvTitle = (TextView) findViewById(R.id.tvTitle);
		Button btnClose = (Button) findViewById(R.id.btnClose);
        btnClose.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
            	finish();
            }
        });
        Button btnSave = (Button) findViewById(R.id.btnSave);
        btnSave.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
        		//check permission
        		boolean bREAD_EXTERNAL_STORAGE = AppPermissionUtil.checkSelfPermission(ImageViewPager4CT.this, Manifest.permission.READ_EXTERNAL_STORAGE);
        		boolean bWRITE_EXTERNAL_STORAGE = AppPermissionUtil.checkSelfPermission(ImageViewPager4CT.this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        		// Saving needs both storage permissions; if either is missing, only the missing
        		// ones are requested (request code 0) and nothing is saved on this tap.
        		if(bREAD_EXTERNAL_STORAGE && bWRITE_EXTERNAL_STORAGE) {
					int curItemPos = _pullToRefreshViewPager.getRefreshableView().getCurrentItem();
					// The attachment saved is the one on the page currently shown by the pager.
					AttachFileInfo afi = _adapter.getItem(curItemPos);
					try {
						String filePath = AttachFileInfo.getSavedFilePath(NMConfiguration.getInstance(ImageViewPager4CT.this).getNearFileTmpPath(),
								_roomInfo.getRoomNum(),	afi, 100);
						File src = new File(filePath);
						// The saved copy keeps the cached file's name but lives in the save
						// directory.
						String savePath = NMConfiguration.getInstance(ImageViewPager4CT.this).getNearFileSFDirPath() + File.separator + src.getName();
						String mimeType = ImageUtils.GetImageMimeType(filePath);
						String ext = ToolTip.getFileExtention(savePath);
						// A name with no extension gets one from the detected MIME type, so a
						// cached "abc" of type image/jpeg is saved as "abc.jpg".
						if (ext.length() == 0) {
							savePath += "." + MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType);
						}
						File to = new File(savePath);
						// If the target already exists it is neither copied nor registered again,
						// yet the success toast still shows.
						if (!to.exists()) {
							AndroidTools.copyFile(src, to);
							addImage2Gallery(to, mimeType);
						}
						Toast.makeText(ImageViewPager4CT.this, R.string.msg_common_save, Toast.LENGTH_SHORT).show();
					} catch (Exception e) {
						e.printStackTrace();
						Toast.makeText(ImageViewPager4CT.this, R.string.msg_common_save_fail, Toast.LENGTH_SHORT).show();
					}
				} else {
					ArrayList<String> arrReqPermission = new ArrayList<>();
					if(!bREAD_EXTERNAL_STORAGE)
						arrReqPermission.add(Manifest.permission.READ_EXTERNAL_STORAGE);
					if(!bWRITE_EXTERNAL_STORAGE)
						arrReqPermission.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
					AppPermissionUtil.requestPermission(ImageViewPager4CT.this, null, arrReqPermission.toArray(new String[0]), 0);
				}
            }
        });
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		_viewWidth = metrics.widthPixels;
		// Each page is sized to the screen width by the screen height less 60 pixels; these values
		// are recomputed in onConfigurationChanged.
		_viewHeight = metrics.heightPixels-60;

		_roomInfo = (ChatRoomInfo) getIntent().getParcelableExtra("_chatRoomInfo");
		// Missing extra gives 0, which is then matched against each attachment's msgId.
		final long selectedID = getIntent().getLongExtra("_selectedID", 0);

		_pullToRefreshViewPager = (PullToRefreshViewPager) findViewById(R.id.pull_refresh_viewpager);
		// Pull-to-refresh is switched off, so the pager behaves as a plain ViewPager.
		_pullToRefreshViewPager.setMode(PullToRefreshBase.Mode.DISABLED);
		_pullToRefreshViewPager.setOnRefreshListener(this);
		_adapter = new ImageAdapter(this);
		_pullToRefreshViewPager.getRefreshableView().setAdapter(_adapter);
		_pullToRefreshViewPager.getRefreshableView().setOnPageChangeListener(this);
		handler = new Handler();

		// The worker thread only posts to the handler built on the main thread, so the database
		// query and adapter update run on the main thread. Quitting its own looper before loop()
		// makes loop() return at once and the thread ends.
		Thread t = new Thread() {
			public void run() {
				Looper.prepare();
				handler.post(new Runnable(){
					@Override
					public void run() {
						_adapter.addAll(getChatRoomImages(), false);
						// An unknown selectedID falls back to the first page; with no images
						// itemPos stays -1 and the title reads "0/0".
						int itemPos = _adapter.getItemPosition(selectedID);
						if (itemPos < 0 && _adapter.getCount() > 0)
							itemPos = 0;
						_pullToRefreshViewPager.getRefreshableView().setCurrentItem(itemPos);
						setPageInfo(itemPos, _adapter.getCount());
					}
				});
				Looper.myLooper().quit();
				Looper.loop();
			};
		};
		t.start();
	}

	private TextView _tvTitle = null;
	/**
	 * Position is shown one-based: current 2 with total 5 shows "3/5".
	 */
	private void setPageInfo(int current, int total) {
		if (_tvTitle != null) {
			_tvTitle.setText((current+1)+"/"+total);
		}
	}
	
	private int _viewWidth = 0;
	private int _viewHeight = 0;
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		_viewWidth = metrics.widthPixels;
		_viewHeight = metrics.heightPixels-60;
	}

	/**
	 * Keeps the room's attachments in order; each page view is tagged with its attachment and is
	 * itself the pager's key object.
	 */
	private class ImageAdapter extends PagerAdapter implements ImageDownloaderSetter {

		ArrayList<AttachFileInfo> _mItems = null;
		LayoutInflater mInflater = null;
		Context _context;

		public ImageAdapter(Context c) {
			_context = c;
			mInflater = LayoutInflater.from(c);
			_mItems = new ArrayList<AttachFileInfo>();
		}

		public AttachFileInfo getItem(int position) {
			// Positions at or beyond the list size give null rather than throwing.
			return _mItems != null && _mItems.size() > position ? _mItems.get(position) : null;
		}

		/**
		 * bclear true replaces the list and false appends to it; any exception (such as a null
		 * list) is only logged, and listeners are notified either way.
		 */
		public void addAll(ArrayList<AttachFileInfo> files, boolean bclear){
			try{
				if(bclear)
					_mItems.clear();

				_mItems.addAll(files);
			}catch(Exception ex){
				ex.printStackTrace();
			}
			notifyDataSetChanged();
		}

		/**
		 * Linear search where the first matching msgId wins, so msgIds [7, 9, 9] searched for 9
		 * give 1; no match gives -1.
		 */
		public int getItemPosition(long sID) {
			int ipos = 0;
			for (ipos = 0; ipos < _mItems.size(); ipos++) {
				AttachFileInfo atf = _mItems.get(ipos);
				if (atf.msgId == sID) {
					break;
				}
			}
			if (ipos >= _mItems.size())
				ipos = -1;

			return ipos;
		}

		@Override
		public int getCount() {
			return _mItems.size();
		}

		@Override
		public View instantiateItem(ViewGroup container, int position) {
			AttachFileInfo item = getItem(position);
			View layoutView = null;
			if (item != null) {
				layoutView = mInflater.inflate(R.layout.gallery_vf_item, null);
				final ProgressBar pbLoading = (ProgressBar) layoutView.findViewById(R.id.pbLoading);
				// Size comes from the activity fields at the moment the page is built, so a page
				// built before a rotation keeps the old size.
				FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(_viewWidth, _viewHeight);
				layoutView.setLayoutParams(params);
				layoutView.setVisibility(View.VISIBLE);
				layoutView.setTag(item);
				ViewTouchImage ivImage = (ViewTouchImage) layoutView.findViewById(R.id.ivImagePhoto);
				
				// With the disk cache off, each newly built page has its bitmap fetched again
				// through the model loader, which also receives the page's progress bar.
				Glide.with(_context)
						.using(new ChatAttachFileInfoModelLoader(_context, _roomInfo.getRoomNum(), pbLoading))
						.load(item)
						.asBitmap()
						.error(R.drawable.image_error)
						.diskCacheStrategy(DiskCacheStrategy.NONE)
						.into(new BitmapImageViewTarget(ivImage) {
							@Override
							public void onResourceReady(Bitmap bitmap, GlideAnimation anim) {
								super.onResourceReady(bitmap, anim);
								if (pbLoading != null) {
									// ProgressBar 안보이게 한다.
									Handler handler = new Handler();
									handler.post(new Runnable() {
										public void run() {
											pbLoading.setVisibility(View.GONE);
											// A BaseAdapter stored as the progress bar's tag is
											// told to refresh once loading ends.
											if (pbLoading.getTag() != null && pbLoading.getTag() instanceof BaseAdapter) {
												((BaseAdapter) pbLoading.getTag()).notifyDataSetChanged();
											}
										}
									});
								}
							}
						});
				
			}
			container.addView(layoutView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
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

		@Override
		public void setImage(ImageView iv, Bitmap bmp) {
			iv.setImageBitmap(bmp);

			Display display = ((WindowManager) ImageViewPager4CT.this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
			int orientation;

			int rotation = display.getRotation();
			if (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180) {
				orientation = Configuration.ORIENTATION_PORTRAIT;
			} else {
				orientation = Configuration.ORIENTATION_LANDSCAPE;
			}

			Matrix matrix = new Matrix();
			// This 1-pixel shift is multiplied by the later scale and stays in the final offset.
			matrix.setTranslate(1f, 1f);
			float ratio = 1.0f;

			// Example: a 1080x1920 portrait display and a 540x800 bitmap give ratio 2.0, a
			// 1080x1600 image, and centring offsets x = 540 - 540 = 0 and y = 960 - 800 = 160,
			// plus the scaled 2-pixel shift.
			if (orientation == Configuration.ORIENTATION_PORTRAIT) {
				ratio = (float) ImageViewPager4CT.this.getWindowManager().getDefaultDisplay().getWidth() / (float) bmp.getWidth();
				matrix.postScale(ratio, ratio);
				iv.setImageMatrix(matrix);
			} else if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
				ratio = (float) ImageViewPager4CT.this.getWindowManager().getDefaultDisplay().getHeight() / (float) bmp.getHeight();
				matrix.postScale(ratio, ratio);
				iv.setImageMatrix(matrix);
			}

			// center the scaled bitmap on the display
			float x = ImageViewPager4CT.this.getWindowManager().getDefaultDisplay().getWidth() / 2.0f - bmp.getWidth() * ratio / 2.0f;
			float y = ImageViewPager4CT.this.getWindowManager().getDefaultDisplay().getHeight() / 2.0f - bmp.getHeight() * ratio / 2.0f;

			matrix.postTranslate(x, y);
			iv.setImageMatrix(matrix);
		}

	}

	/**
	 * Inserting a MediaStore row with the file path and MIME type makes the copied image visible
	 * to gallery apps; failures propagate to the save handler's catch.
	 */
	public void addImage2Gallery(File file, String mimeType) throws Exception {
		ContentValues values = new ContentValues();

		values.put(MediaStore.Images.Media.DATA, file.getAbsolutePath());
		values.put(MediaStore.Images.Media.MIME_TYPE, mimeType);

		getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
	}

	@Override
	public void onRefresh(PullToRefreshBase<ViewPager> refreshView)	{
		_pullToRefreshViewPager.getRefreshableView().getCurrentItem();
	}

	/**
	 * Builds one attachment per row from columns 0 to 2, with column 2 read as a flag that is true
	 * when above zero.
	 */
	private ArrayList<AttachFileInfo> getChatRoomImages(){
		ArrayList<AttachFileInfo> imgLists = new ArrayList<AttachFileInfo>();
		Cursor c = null;
		try{
			c = MoimDBAdapter.getInstance(this).fetchChatImages(_roomInfo.getID());
			if (c.getCount() > 0) {
				// Reading starts at the cursor's current row without moving to the first, so
				// fetchChatImages must return a cursor already on its first row.
				while (!c.isAfterLast()) {
					imgLists.add(new AttachFileInfo(c.getLong(1), 1, c.getLong(2)>0, c.getString(0)));
					c.moveToNext();
				}
			}
		}catch(Exception ex){
			// On error the rows read so far are still returned, and the cursor is closed in every
			// case.
			ex.printStackTrace();
		}finally{
			if(c!=null)
				c.close();
		}
		return imgLists;
	}
	
	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}

	@Override
	public void onPageSelected(int position) {
	}

	@Override
	public void onPageScrollStateChanged(int state) {
		// The title is updated only once scrolling has come to rest, which is why onPageSelected
		// does nothing.
		if (state == ViewPager.SCROLL_STATE_IDLE) {
            setPageInfo(_pullToRefreshViewPager.getRefreshableView().getCurrentItem(), _adapter.getCount());
        }
	}
}

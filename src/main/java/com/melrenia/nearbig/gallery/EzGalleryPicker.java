/*
 * Lets the user pick images or videos from the external MediaStore as sectioned grids, grouped by
 * modification date or by folder. Intent extras set the media type, the selection limit and any
 * preselected paths. getGalleryPhotos fills cursorMap, which maps each section label to an
 * in-memory cursor; SectionedGridViewAdapter renders it, and clicks read rows back from it. The
 * adapter is first built only after the list view's first layout, because cell sizes depend on its
 * width; tab and folder taps null it and rebuild it through changeView. Results return through
 * setResult: the selected list for multiple pick, or one path or video item for single pick.
 */
package com.melrenia.nearbig.gallery;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.melrenia.app.EzButton;
import com.melrenia.nearbig.R;
import com.melrenia.nearbig.conf.NMConfiguration;
import com.melrenia.nearbig.protocol.DebugMsgSender;
import com.melrenia.util.AndroidTools;
import com.melrenia.util.DateTimeUtil;
import com.melrenia.util.ToolTip;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;

public class EzGalleryPicker extends Activity implements EzGalleryDefines,
		SectionedGridViewAdapter.OnGridItemClickListener, View.OnClickListener {

	protected static final String TAG = "EzGalleryPicker";

	private String action;
	private SectionedGridViewAdapter adapter = null;

	private int _targetType = 0; // 0 = image, 1 = video
	/**
	 * Passed unchanged to the adapter; it is -1 when the caller sent no limit.
	 */
	private int maxItems = -1;
	/**
	 * Switched by the two tab buttons; decides which grouping getGalleryPhotos uses.
	 */
	private int orderType = OT_DATE;

	private ListView listView;
	/**
	 * Non-null only while one folder is open; at that point cursorMap holds only that folder's
	 * cursor.
	 */
	private String selectedFolder = null;
	/**
	 * Maps each section label to its rows; insertion order is the display order, and it follows
	 * the query's sort order. getGalleryPhotos rebuilds it and onClick prunes it.
	 */
	private LinkedHashMap<String, Cursor> cursorMap;
	private LinearLayout _buttonLayout = null;

	/**
	 * Null when the caller sent no PRE_SELECTED_FILES.
	 */
	private String[] _prevSelectedFiles = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		// Screen mode 1 forces portrait and 2 forces landscape; any other value follows the
		// sensor.
		NMConfiguration conf = NMConfiguration.getInstance(this);
		if(conf.getScreenMode() == 1)
		{
			setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		else if(conf.getScreenMode() == 2)
		{
			setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}
		else
			setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_SENSOR);
		
		// The theme and the custom-title feature are requested before setContentView, because
		// window features must be requested before content is added.
		setTheme(R.style.custom_titlebar);
		boolean _customTitleSupported = requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ez_gallery_picker);

		action = getIntent().getAction();
		_targetType = getIntent().getIntExtra(SET_TARGETTYPE, 0);
		_prevSelectedFiles = getIntent().getStringArrayExtra(PRE_SELECTED_FILES);
		maxItems = getIntent().getIntExtra(SET_MAXITEMS, -1);

		// Without the custom title, neither title button is wired up. The left button acts as back
		// and is labelled by media type; the right one confirms through mOkClickListener.
		if (_customTitleSupported)
		{
			getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
					R.layout.titlebar_left);
			Button btnLeft = (Button) findViewById(R.id.ctbar_btnleft);
			btnLeft.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					onBackPressed();
				}
			});

			if (_targetType == 1)
				btnLeft.setText(R.string.lb_clp_ip_video_select);
			else
				btnLeft.setText(R.string.lb_clp_ip_image_select);

			EzButton btnRight = (EzButton) findViewById(R.id.ctbar_btnright);
			btnRight.setText(R.string.lb_ok);
			btnRight.setOnClickListener(mOkClickListener);
		}

		_buttonLayout = (LinearLayout) findViewById(R.id.layout_button);
		_buttonLayout.setVisibility(View.VISIBLE);
		Button btnF0 = (Button) _buttonLayout.findViewById(R.id.btnTF0);
		btnF0.setOnClickListener(this);
		btnF0.setText( getString(R.string.lb_gallery_orderbydate));
		Button btnF1 = (Button) _buttonLayout.findViewById(R.id.btnTF1);
		btnF1.setOnClickListener(this);
		btnF1.setText(getString(R.string.lb_gallery_orderbyfolder));
		
		listView = (ListView) findViewById(R.id.listview);
		// initListView needs the list's measured width, so it waits for the first layout pass. The
		// listener then unregisters itself so that it runs only once.
		listView.getViewTreeObserver().addOnGlobalLayoutListener(
				new ViewTreeObserver.OnGlobalLayoutListener() {
					@Override
					public void onGlobalLayout() {
						listView.getViewTreeObserver()
								.removeGlobalOnLayoutListener(this);
						initListView();

					}
				});

		// Loads the data now but leaves the adapter to the layout listener, since the list width
		// is not known yet.
		changeView(true, false);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		menu.clear();
		// Item id 444 triggers the diagnostic report built in onOptionsItemSelected.
		menu.add(0, 444, 0, "디버깅").setIcon(android.R.drawable.ic_menu_help);
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// For each selected item, logs the video thumbnail path lookup. If no path is found, it
		// asks MediaStore for a MINI_KIND thumbnail, falls back to ThumbnailUtils, and then
		// repeats the lookup. The whole log goes to DebugMsgSender with the configured phone
		// number.
		if(item.getItemId() == 444)
		{
			ArrayList<CustomGallery> items = adapter.getSelected();
			StringBuilder sbLog = new StringBuilder();
			for(CustomGallery cg : items)
			{
				sbLog.append("=====================================");
				sbLog.append("id:"+cg._id + " file:"+cg.sdcardPath);
				String thumbPath = AndroidTools.getVideoThumailPath(this, cg._id);
				if (thumbPath != null) {
					File thumbF = new File(thumbPath);
					sbLog.append("\n").append("getVideoThumailPath:"+thumbPath + " file:" + thumbF.exists());
				} else {
					sbLog.append("\n").append("getVideoThumailPath:"+thumbPath + " file:false");
					Bitmap thumb = MediaStore.Video.Thumbnails.getThumbnail(getContentResolver(),cg._id, MediaStore.Video.Thumbnails.MINI_KIND, null);
					sbLog.append("\n").append("getThumbnail:"+thumb);
					if(thumb == null)
					{
						thumb = ThumbnailUtils.createVideoThumbnail(cg.sdcardPath, MediaStore.Video.Thumbnails.MINI_KIND);
						sbLog.append("\n").append("createVideoThumbnail:"+thumb);
					}
					thumbPath = AndroidTools.getVideoThumailPath(this, cg._id);
					sbLog.append("\n").append("getVideoThumailPath:"+thumbPath);
				}
				if (thumbPath != null) 
				{
					File thumF = new File(thumbPath);
					sbLog.append("\n").append("ThumbFile:"+thumF.exists());
				}
				sbLog.append("\n").append("=====================================");
			}
			new DebugMsgSender(this).execute(new String[]{NMConfiguration.getInstance(null).getPhoneNum(), sbLog.toString()});
		}
		
		return super.onOptionsItemSelected(item);
	}

	/**
	 * With nothing selected, shows dialog 9001 with a message that matches the media type and
	 * stays open. Otherwise it returns the adapter's selected list and finishes.
	 */
	View.OnClickListener mOkClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			ArrayList<CustomGallery> selected = adapter.getSelected();
			if (selected.size() == 0) {
				if(_targetType == 1)
					AndroidTools.showCustomDialog(EzGalleryPicker.this,
							9001, getString(R.string.msg_gallery_novideo));
				else	
					AndroidTools.showCustomDialog(EzGalleryPicker.this,
							9001, getString(R.string.msg_gallery_noimage));
				
			} else {
				Intent data = new Intent().putExtra(
						RETURN_DATA_PARAM_ITEMS, selected);

				// Reflects only whether preselected paths were passed in, not whether the
				// selection changed.
				data.putExtra("updated", (_prevSelectedFiles == null)?false:true);
				
				
				EzGalleryPicker.this.setResult(RESULT_OK, data);
				EzGalleryPicker.this.finish();
			}
		}
	};

	@Override
	public void onClick(View v) {
		// The date tab reacts only when it is not already active. The folder tab also reacts while
		// a folder is open, which returns to the full folder list.
		if (v.getId() == R.id.btnTF0 && orderType != OT_DATE) {
			orderType = OT_DATE;
			selectedFolder = null;
			// Nulling the adapter is what lets initListView build a new one over the reloaded map.
			adapter = null;

			changeView(true, true);
		} else if (v.getId() == R.id.btnTF1 && (orderType != OT_FOLDER || selectedFolder != null)) {
			orderType = OT_FOLDER;
			selectedFolder = null;
			adapter = null;

			changeView(true, true);
		} else if (v.getTag() != null && v.getTag() instanceof String) {
			selectedFolder = (String) v.getTag();
			adapter = null;
			// Keeps only the chosen folder's cursor without querying again; changeView(false,
			// true) then rebuilds the grid from that cursor alone.
			Cursor c = cursorMap.get(selectedFolder);
			cursorMap.clear();
			cursorMap.put(selectedFolder, c);

			changeView(false, true);
		}
	}

	@Override
	public void onGridItemClicked(String sectionName, int position, View v) {

		// Acts only in single-pick mode; in multiple pick, the selection is read from the adapter
		// when OK is pressed.
		if (action.equalsIgnoreCase(Action.ACTION_PICK)) {
			Cursor sectionCursor = cursorMap.get(sectionName);
			// Column 0 is the path and column 1 the media id, matching the rows built in
			// getGalleryPhotos; video rows also carry the thumbnail path in column 2.
			if (sectionCursor.moveToPosition(position)) {
				if (_targetType == 0) {
					CustomGallery item = new CustomGallery(
							sectionCursor.getString(0),  
							sectionCursor.getLong(1), 
							 _targetType);
 
					// For images, only the path is returned, under single_path.
					Intent data = new Intent().putExtra("single_path",
							item.sdcardPath);
					setResult(RESULT_OK, data);
				} else {
					CustomGallery item = new CustomGallery(
							sectionCursor.getString(0),  
							sectionCursor.getLong(1), 
							_targetType);
					// The media id is copied into fid because CustomGallery's writeToParcel writes
					// fid rather than _id, so the id survives as the video_item extra.
					item.fid = item._id;
					item.thumbPath = sectionCursor.getString(2);
					Intent data = new Intent().putExtra("video_item", item);
					setResult(RESULT_OK, data);
				}
				// Finishes only when the position is valid; otherwise the picker stays open.
				finish();
			}
		}
	}

	/**
	 * Builds a new adapter only when none exists. Cells use the list width minus 16 px. Videos are
	 * two per row at 4:3; for example, a width of 1080 gives iw 532 and ih 399. Images are three
	 * per row, so 1080 gives iw 354, with the height taken from R.dimen.photo_height.
	 */
	private void initListView() {
		if (adapter == null) {
			int iw = 0;
			int ih = 0;
			if(_targetType == 1)
			{
				iw = (listView.getWidth() - 16)/2;
				int ival = iw * 3 / 4;
				ih = ival;
			}
			else
			{
				iw = (listView.getWidth() - 16)/3;
				int ival = getResources().getDimensionPixelSize(R.dimen.photo_height); 
				ih = ival;
			}
				 
			adapter = new SectionedGridViewAdapter(this, cursorMap,
					listView.getWidth(), listView.getHeight(),
					iw, ih, orderType, _targetType,
					maxItems, selectedFolder, _prevSelectedFiles, this);
			adapter.setListener(this);

			// Multiple pick follows the intent action; any other action gives single pick.
			if (action.equalsIgnoreCase(Action.ACTION_MULTIPLE_PICK)) {
				// Multiple Picker
				adapter.setMultiplePick(true);
			} else {
				// Single Picker
				adapter.setMultiplePick(false);
			}
			listView.setAdapter(adapter);
			// The adapter's in-row gap is reused as the divider height between rows.
			listView.setDividerHeight(adapter.gapBetweenChildrenInRow());

		}
	}

	/**
	 * reloadData must run before bInitList, because the new adapter reads the freshly built
	 * cursorMap. Afterwards the active tab gets the checked background. While a folder is open,
	 * the folder tab's label switches to the "previous" text, matching onClick's use of that tab
	 * as a step back.
	 */
	private void changeView(boolean reloadData, boolean bInitList) {
		if (reloadData)
			getGalleryPhotos();

		if (bInitList)
			initListView();

		Button btnF0 = (Button)_buttonLayout.findViewById(R.id.btnTF0);
		Button btnF1 = (Button)_buttonLayout.findViewById(R.id.btnTF1);
		
		if(orderType == EzGalleryDefines.OT_DATE)
		{
			btnF0.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_bg_subtab_checked));
			btnF1.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_bg_subtab_selector));
			btnF1.setText(getString(R.string.lb_gallery_orderbyfolder));
		}
		else
		{
			btnF0.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_bg_subtab_selector));
			btnF1.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_bg_subtab_checked));
			
			if(selectedFolder == null)
				btnF1.setText(getString(R.string.lb_gallery_orderbyfolder));
			else
				btnF1.setText(getString(R.string.lb_gallery_orderbyfolderPrev));
		}
	}

	/**
	 * Rebuilds cursorMap from MediaStore external content in one of four branches, chosen by media
	 * type and order. Rows whose file no longer exists on disk are skipped. Kept rows are copied
	 * into one MatrixCursor per section, so the source cursor can be closed.
	 */
	private void getGalleryPhotos() {
		
		// Starts from a new map, so a reload never mixes in sections from the previous order.
		cursorMap = new LinkedHashMap<String, Cursor>();
		try {

			if (_targetType == 1) {

				// Column names here are only labels; onGridItemClicked reads the rows by index:
				// path, id, thumbnail path.
				final String[] COLUMNS = { "data", MediaStore.Video.Media._ID, "thumb" };
				
				if (orderType == OT_DATE) {
					final String[] columns = { MediaStore.Video.Media.DATA, MediaStore.Video.Media._ID,
							MediaStore.Video.Media.SIZE, MediaStore.Video.Media.DATE_MODIFIED };
					// Newest first, so date sections appear in descending order because
					// LinkedHashMap keeps first-insertion order.
					final String orderBy = MediaStore.Video.Media.DATE_MODIFIED + " desc ";
					ContentResolver contentResolver = getContentResolver();

					Cursor videocursor = contentResolver.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, 
							columns, null, null, orderBy);

					try {
					if (videocursor != null && videocursor.getCount() > 0) {
						int dataColumnIndex 	= 0;
						long _id				= 0;
						String sdcardPath		= null;
						long dateAdded			= 0;
						int idColumnIndex 		= 0;
						int dateColumnIndex 	= 0;
						
						dataColumnIndex 	= videocursor.getColumnIndex(MediaStore.Video.Media.DATA);
						idColumnIndex		= videocursor.getColumnIndex(MediaStore.Video.Media._ID);
						dateColumnIndex 	= videocursor.getColumnIndex(MediaStore.Video.Media.DATE_MODIFIED);

						while (videocursor.moveToNext()) {
							_id				= videocursor.getLong(idColumnIndex);
							sdcardPath		= videocursor.getString(dataColumnIndex);
							
							// FILE이 실제 존재하지 않으면 Skip
							if(!new File(sdcardPath).exists())
								 continue;
							
							dateAdded		= videocursor.getLong(dateColumnIndex);

							// DATE_MODIFIED is in seconds, so it is multiplied by 1000 for Date;
							// for example, 1500 becomes 1,500,000 ms. Items whose formatted date
							// strings match share one section.
							String lbDate = DateTimeUtil.getDateString(new Date(dateAdded*1000));
							String thumbPath = AndroidTools.getVideoThumailPath(this, _id);
			
							MatrixCursor cursor = (MatrixCursor) cursorMap.get(lbDate);
							// The first occurrence of a label creates its cursor. The put below
							// stores the same object again, which leaves its map position
							// unchanged.
							if (cursor == null) {
								cursor = new MatrixCursor(COLUMNS);
							}
							cursor.addRow(new Object[] { sdcardPath,_id, thumbPath });
							cursorMap.put(lbDate, cursor);
						}
					}
					} finally {
					videocursor.close();
					}
				} else {
					final String[] columns = { MediaStore.Video.Media.DATA, MediaStore.Video.Media._ID ,
							MediaStore.Video.Media.SIZE };

					// 폴더 구분 및 최신순 내림차순 정렬
				    final String orderBy = MediaStore.Video.Media.DATA + " asc ," + MediaStore.Video.Media.DATE_MODIFIED + " desc " ;
					// Sorting by full path keeps each directory's files together, so folder
					// sections come out in path order.
					ContentResolver contentResolver = getContentResolver();
					Cursor videocursor = contentResolver.query(
							MediaStore.Video.Media.EXTERNAL_CONTENT_URI, columns, null, null, orderBy);

					try {
					if (videocursor != null && videocursor.getCount() > 0) {
						int dataColumnIndex = 0;
						long _id			= 0;
						String sdcardPath	= null;
						int idColumnIndex = 0;

						dataColumnIndex 	= videocursor.getColumnIndex( MediaStore.Video.Media.DATA);
						idColumnIndex		= videocursor.getColumnIndex(MediaStore.Video.Media._ID);

						while (videocursor.moveToNext()) {
							_id				= videocursor.getLong(idColumnIndex);
							sdcardPath		= videocursor.getString(dataColumnIndex);
							
							// FILE이 실제 존재하지 않으면 Skip
							if(!new File(sdcardPath).exists())
								 continue;
								
								
							// Sections are keyed by ToolTip.getLastDirName, so paths that yield
							// the same name share one section even if they sit in different
							// parents.
							String lbDir = ToolTip.getLastDirName(sdcardPath);
							String thumbPath = AndroidTools.getVideoThumailPath(this, _id);
							MatrixCursor cursor = (MatrixCursor) cursorMap.get(lbDir);
							if (cursor == null) {
								cursor = new MatrixCursor(COLUMNS);
							}
							
							
							
							cursor.addRow(new Object[] { sdcardPath, _id,thumbPath });

							cursorMap.put(lbDir, cursor);
						}
					}
					} finally {
					videocursor.close();
					}

				}
			} else {
				// Image rows carry only the path and the id; there is no thumbnail column.
				final String[] COLUMNS = { "data",
						MediaStore.Images.Media._ID };
				if (orderType == OT_DATE) {
					final String[] columns = { MediaStore.Images.Media.DATA,
							MediaStore.Images.Media._ID,
							MediaStore.Images.Media.SIZE,
							MediaStore.Images.Media.DATE_MODIFIED };
					final String orderBy = MediaStore.Images.Media.DATE_MODIFIED + " desc ";

					ContentResolver contentResolver = getContentResolver();
					Cursor imagecursor = contentResolver.query(
							MediaStore.Images.Media.EXTERNAL_CONTENT_URI, columns, null,
							null, orderBy);
					try {
					if (imagecursor != null && imagecursor.getCount() > 0) {
						
						int dataColumnIndex 	= 0;
						long _id		= 0;
						String sdcardPath		= null;
						long dateAdded			= 0;
						int idColumnIndex 		= 0;
						int dateColumnIndex 	= 0;
						
						dataColumnIndex 	= imagecursor.getColumnIndex( MediaStore.Images.Media.DATA);
						idColumnIndex		= imagecursor.getColumnIndex(MediaStore.Images.Media._ID);
						dateColumnIndex 	= imagecursor.getColumnIndex(MediaStore.Images.Media.DATE_MODIFIED);
						
						while (imagecursor.moveToNext()) {
							_id				= imagecursor.getLong(idColumnIndex);
							sdcardPath		= imagecursor.getString(dataColumnIndex);
							// FILE이 실제 존재하지 않으면 Skip
							if(!new File(sdcardPath).exists())
								 continue;
							
							dateAdded		= imagecursor.getLong(dateColumnIndex);

							// Uses the same seconds-to-milliseconds date grouping as the video
							// branch.
							String lbDate = DateTimeUtil.getDateString(new Date(dateAdded*1000));
							MatrixCursor cursor = (MatrixCursor) cursorMap.get(lbDate);
							if (cursor == null) {
								cursor = new MatrixCursor(COLUMNS);
							}
							cursor.addRow(new Object[] { sdcardPath,_id });
							cursorMap.put(lbDate, cursor);
						}
					}
					} finally {
					imagecursor.close();
					}
				} else {
					final String[] columns = { MediaStore.Images.Media.DATA,
							MediaStore.Images.Media._ID, MediaStore.Images.Media.SIZE };

					// 폴더 구분 및 최신순 내림차순 정렬
				    final String orderBy = MediaStore.Images.Media.DATA + " asc ," + MediaStore.Images.Media.DATE_MODIFIED + " desc " ;
					ContentResolver contentResolver = getContentResolver();
					Cursor imagecursor = contentResolver
							.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
									columns, null, null, orderBy);
					try {
					if (imagecursor != null && imagecursor.getCount() > 0) {
						int dataColumnIndex = 0;
						long _id	= 0;
						String sdcardPath	= null;
						int idColumnIndex = 0;

						dataColumnIndex 	= imagecursor.getColumnIndex( MediaStore.Images.Media.DATA);
						idColumnIndex		= imagecursor.getColumnIndex(MediaStore.Images.Media._ID);

						while (imagecursor.moveToNext()) {
							_id				= imagecursor.getLong(idColumnIndex);
							sdcardPath		= imagecursor.getString(dataColumnIndex);
							// FILE이 실제 존재하지 않으면 Skip
							if(!new File(sdcardPath).exists())
								 continue;
							
							
							// Uses the same directory-name grouping as the video branch.
							String lbDir = ToolTip.getLastDirName(sdcardPath);
							MatrixCursor cursor = (MatrixCursor) cursorMap.get(lbDir);
							if (cursor == null) {
								cursor = new MatrixCursor(COLUMNS);
							}
							cursor.addRow(new Object[] { sdcardPath,_id });

							cursorMap.put(lbDir, cursor);
						}
					}
					} finally {
					imagecursor.close();
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}

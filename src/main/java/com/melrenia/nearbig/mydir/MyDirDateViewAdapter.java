/*
 * Feeds an Android list with sections built from a LinkedHashMap of named cursors: one header row
 * per section, then that section's file rows. In grid mode each cursor row becomes one list row
 * showing thumbnail, name, size and time. In list mode, image and video rows (kind 1 or 2) are
 * packed several to a list row, and other kinds follow one per row. getCount rebuilds the
 * per-section row table in sectionRowsCount, and every position helper and getView read that
 * table, so getCount must run before any view is requested. Multiple-pick state lives in lists of
 * "section:position" keys, toggled by onClick and turned back into file paths by getSelected.
 */
package com.melrenia.nearbig.mydir;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.melrenia.nearbig.R;
import com.melrenia.util.AndroidTools;
import com.melrenia.util.DateTimeUtil;
import com.melrenia.util.ToolTip;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;

/**
 * The adapter itself listens for clicks on check marks and header check-all boxes; clicks on whole
 * rows go to the listener passed to the constructor.
 */
public class MyDirDateViewAdapter  extends BaseAdapter
	implements MyDirViewDefines, View.OnClickListener
{
	private static final String TAG = "MyDirDateViewAdapter";
	/**
	 * Gap used between packed items; gapBetweenChildrenInRow always ends up returning this value,
	 * since both constructor branches finish by storing it.
	 */
	public static final int MIN_SPACING = 5;
	/**
	 * These values double as getItemViewType results; as the constructor's viewType,
	 * VIEW_TYPE_GRID selects grid mode and any other value selects list mode.
	 */
	public static final int VIEW_TYPE_HEADER = 0;
	public static final int VIEW_TYPE_GRID = 1;
	public static final int VIEW_TYPE_LIST = 2;
	/**
	 * Suffixes added to a section name to form extra sectionRowsCount keys, holding the image
	 * count and the number of packed image rows; getCount writes them only in list mode.
	 */
	private static final String POSTFIX_IMGCOUNT = "_IC";
	private static final String POSTFIX_IMGROWCOUNT = "_IRC";

	private int listItemRowWidth = -1;
	private int gridItemSizeW = -1;
	private int gridItemSizeH = -1;
	/**
	 * Items per packed row; computed only in list mode and left at -1 in grid mode.
	 */
	private int numberOfChildrenInRow = -1;
	/**
	 * One gap per pair of neighbouring items, so its length is numberOfChildrenInRow - 1.
	 */
	private int[] childrenSpacing = null;
	private int childSpacing = -1;

	private LinkedHashMap<String, Cursor> sectionCursors = null;
	/**
	 * Section name to its number of list rows, header excluded; cleared and refilled on every
	 * getCount call.
	 */
	private LinkedHashMap<String, Integer> sectionRowsCount = new LinkedHashMap<String, Integer>();

	private Context mContext = null;
	private int viewType ;
	/**
	 * Keys of checked items as "section:position", plus the bare section name while that section's
	 * check-all box is on.
	 */
	private ArrayList<String> _checkedList = new ArrayList<String>();
	/**
	 * Keys of rows whose file path was in prevSelectedFilePath; they are drawn disabled and clicks
	 * on them are ignored.
	 */
	private ArrayList<String> _prevCheckedList = new ArrayList<String>();
	private boolean isActionMultiplePick;
	private View.OnClickListener clickListener = null;
	private ArrayList<String> prevSelectedFilePath = new ArrayList<String>();

	/**
	 * In list mode the row must still hold at least two items after the exact-fit reduction below.
	 * With one item, the remainder modulo by zero throws ArithmeticException; with none, the gap
	 * array length is negative.
	 */
	public MyDirDateViewAdapter(Context context,  LinkedHashMap<String, Cursor> sectionCursors, int listItemRowSize, int listViewHeight,
								int gridItemSizeW, int gridItemSizeH, int viewType, String[] prevSelectedFilePath,
								View.OnClickListener ssListener) {
		super();
		this.sectionCursors = sectionCursors;
		listItemRowWidth = listItemRowSize;
		this.gridItemSizeW = gridItemSizeW;
		this.gridItemSizeH = gridItemSizeH;
		this.viewType = viewType;
		this.clickListener = ssListener;
		if ( prevSelectedFilePath != null ) {
			this.prevSelectedFilePath.addAll(Arrays.asList(prevSelectedFilePath));
		}
		// Runs before mContext is set, which is fine because it only reads the cursors.
		markPrevSelected();

		if (gridItemSizeW > listItemRowWidth) {
			throw new IllegalArgumentException("Griditem size cannot be greater that list item row size");
		}

		if (viewType == VIEW_TYPE_GRID) // Grid format.
		{
			childSpacing = MIN_SPACING;
		} else { // List format.
			/* Calculate numberOfChildrenInRow,childrenSpacing and childSpacing */
			numberOfChildrenInRow = listItemRowWidth/gridItemSizeW; // 320/100==3
			int reminder = listItemRowWidth%gridItemSizeW; // 320%100==20;
			// Example: 300/100 gives 3 with remainder 0, so the row drops to 2 items and the
			// dropped item's 100 becomes the gap space.
			if ( reminder == 0 ) {
				//avoid leading/trailing empty space. Make even spacing in list.
				numberOfChildrenInRow --;
				reminder = gridItemSizeW; // now reminder is 100
			}
			// Shrinks the row until the even gap reaches MIN_SPACING or only two items remain.
			// With 320 and 100, the first gap is 20/2 = 10 and the loop stops. With 305 and 100,
			// the gap 5/2 = 2 is too small, so the next pass drops to 2 items, remainder 105, gap
			// 105.
			int toReduce = 0;
			while(childSpacing < MIN_SPACING && numberOfChildrenInRow - toReduce > 1){
				numberOfChildrenInRow = numberOfChildrenInRow - toReduce;
				reminder = reminder + (toReduce * gridItemSizeW);
		  /* Calculate size of spacing */
				childSpacing = reminder/(numberOfChildrenInRow - 1);
				toReduce++;
			}
			// Whatever gap the loop found, the stored gap and every childrenSpacing slot get
			// MIN_SPACING; the loop's lasting effect is on numberOfChildrenInRow.
			childSpacing = MIN_SPACING;

			int tobeAdjusted = reminder%(numberOfChildrenInRow - 1);
			childrenSpacing = new int[numberOfChildrenInRow - 1];
			for (int i = 0; i < numberOfChildrenInRow - 1 ; i++) {
				childrenSpacing[i] = childSpacing;
			}
		}
		mContext = context;
	}

	/**
	 * Empties the old map only when the new one is not equal to it; this check keeps the data when
	 * the same map is passed back, since clearing it would empty the new data too. Cursors are not
	 * closed, and no change notification is sent from here.
	 */
	public void changeCursor(LinkedHashMap<String, Cursor> sectionCursors) {
		if ( this.sectionCursors != null) {
			if  ( !this.sectionCursors.equals(sectionCursors) )
				this.sectionCursors.clear();
		}
		this.sectionCursors = sectionCursors;
		// Checks are keyed by cursor position, so they are dropped with the old cursors, and the
		// previously selected keys are rebuilt against the new ones.
		_checkedList.clear();
		markPrevSelected();
	}

	/**
	 * Compares column 0, the file path, of every row with prevSelectedFilePath and records matches
	 * as section:position keys; each cursor is left past its last row.
	 */
	private void markPrevSelected() {
		_prevCheckedList.clear();
		if ( prevSelectedFilePath.isEmpty() || sectionCursors == null ) return;
		for (String key : sectionCursors.keySet()) {
			Cursor c = sectionCursors.get(key);
			if ( c == null ) continue;
			for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext()) {
				if ( prevSelectedFilePath.contains(c.getString(0)) ) {
					_prevCheckedList.add(ButtonViewHolder.toOwnName(key, c.getPosition()));
				}
			}
		}
	}

	@Override
	public int getCount() {
		sectionRowsCount.clear();
		int count = sectionCursors.size(); // # of headers.
		// Grid mode: one list row per cursor row.
		if ( viewType == VIEW_TYPE_GRID ) {
			for (String sectionName : sectionCursors.keySet()) {
				Cursor c = sectionCursors.get(sectionName);
				sectionRowsCount.put(sectionName, c.getCount());
				count += c.getCount();
			}
		} else { // list format
			// List mode: kind is read from column 1. Example with 3 per row: 7 images and 2 others
			// give 7/3 = 2 full rows plus one partial row, 3 image rows, so the section takes 5
			// rows after its header.
			for (String sectionName : sectionCursors.keySet()) {
				Cursor c = sectionCursors.get(sectionName);
				int ncImg = 0;
				int ncOther = 0;
				c.moveToFirst();
				while (!c.isAfterLast()) {
					int type = c.getInt(1);
					if ( type ==1 || type==2){
						ncImg ++;
					}
					else ncOther++;
					c.moveToNext();
				}
				int numberOfRows = ncImg / numberOfChildrenInRow;
				if(ncImg % numberOfChildrenInRow != 0) {
					numberOfRows++;
				}
				// The three entries written per section are what isGridItem, isLastGridItem and
				// positionInSection read back.
				sectionRowsCount.put(sectionName, (numberOfRows+ncOther));
				sectionRowsCount.put(sectionName + POSTFIX_IMGCOUNT, ncImg);
				sectionRowsCount.put(sectionName + POSTFIX_IMGROWCOUNT, numberOfRows);
				count +=  (numberOfRows +ncOther);
			}
		}
		return count;
	}

	/**
	 * No item objects or ids are exposed; each view carries its section and cursor position in a
	 * ButtonViewHolder tag instead.
	 */
	@Override
	public Object getItem(int position) {return null;	}

	@Override
	public long getItemId(int position) {return 0;	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v;
		boolean isSectionheader = isSectionHeader(position);
		if ( viewType == VIEW_TYPE_GRID ) {
			// A recycled convertView arrives only for the same row type reported by
			// getItemViewType, so it already has the matching layout.
			if (convertView == null) {
				LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				if ( isSectionheader ) {
					v = inflater.inflate(R.layout.sgv_header4kind, null);
				}
				else {
					v = inflater.inflate(R.layout.sgv_filelist_item, null);
					View layout = v.findViewById(R.id.layoutInfo);
					layout.setVisibility(View.VISIBLE);
				}
			} else {
				v = convertView;
			}

			String sectionName = whichSection(position);
			if (isSectionheader) {
				// This is a Header
				TextView tv = (TextView) v.findViewById(R.id.header_label);
				tv.setText(sectionName);

				LinearLayout llcheck = (LinearLayout)v.findViewById(R.id.header_check);
				// The box's tag holds the section name, which onClick passes to checkAll.
				if ( isActionMultiplePick) {
					llcheck.setVisibility(View.VISIBLE);
					llcheck.setOnClickListener(this);
					llcheck.setTag(sectionName);
					ImageView ivChecked= (ImageView)v.findViewById(R.id.iv_check);
					if ( _checkedList.contains(sectionName) ) {
						ivChecked.setSelected(true);
					}else {
						ivChecked.setSelected(false);
					}

				}else {
					llcheck.setVisibility(View.GONE);
				}
			} else {
				// Row index after the header; in grid mode this equals the cursor index.
				int positionInSection = positionInSection(position, false);
				Cursor c = sectionCursors.get(sectionName);
				ImageView ivThumb = (ImageView)v.findViewById(R.id.ivThumb);
				TextView tvFName = (TextView)v.findViewById(R.id.tvTitle);
				TextView tvTime  = (TextView)v.findViewById(R.id.tvTime);
				TextView tvFSzie = (TextView)v.findViewById(R.id.tvSize );
				TextView tvNew  = (TextView)v.findViewById(R.id.tvNew  );

				// Grid mode columns: 0 path, 1 kind, 2 date in ms, 3 size, 4 album id, 5 new flag.
				// If the move fails, a recycled view keeps its old thumbnail and texts.
				if ( c.moveToPosition(positionInSection)) {
					String filePath = c.getString(0);
					String fileName = ToolTip.getFileName(filePath);
					int kind = c.getInt(1);
					long fdate = c.getLong(2);
					long size = c.getLong(3);
					long abid = c.getLong(4);
					int isnew = c.getInt(5);
					Log.d(TAG, "pos:" + position + " filePath:" + filePath + " kind:" + kind + " fileName:" + fileName);
					// set file icon
					int rcimg = AndroidTools.getFileExtentionIcon(fileName, 0);
					// Images and videos load through Glide with the extension icon as placeholder;
					// kind 3 with a positive album id tries getAlbumBitmapImage and falls back to
					// the icon.
					if (kind == 1 || kind == 2 ) {
						Glide.with(mContext).load(filePath).error(R.drawable.no_media)
								.centerCrop().placeholder(rcimg).animate(R.anim.fade_in).into(ivThumb);
					} else {
						if ( kind == 3 && abid > 0) {
							Bitmap b = getAlbumBitmapImage(abid, 50, 50);
							if (b != null) {
								ivThumb.setImageBitmap(b);
							}else{
								ivThumb.setImageResource(rcimg);
							}
						} else {
							ivThumb.setImageResource(rcimg);
						}
					}
					tvFName.setText(fileName);
					tvFSzie.setText(AndroidTools.getFileSizeDisplayed(size));
					Date dtAt = new Date(fdate);
					tvTime.setText(DateTimeUtil.getFormatStr4List(mContext, dtAt));
					if ( isnew == 0 ){
						tvNew.setVisibility(View.INVISIBLE);
					}
					else {
						tvNew.setVisibility(View.VISIBLE);
					}
				}

				//set checked item
				ImageView ivChecked = (ImageView)v.findViewById(R.id.data_item_checked);
				// Checked state comes from _checkedList; rows that were previously selected are
				// also disabled and deactivated.
				if (isActionMultiplePick ) {
					String sname = ButtonViewHolder.toOwnName(sectionName, positionInSection);
					if (_checkedList.contains(sname)) {
						ivChecked.setSelected(true);
					} else {
						ivChecked.setSelected(false);
					}
					if ( _prevCheckedList.contains(sname)) {
						ivChecked.setEnabled(false);
						ivChecked.setActivated(false);
					} else {
						ivChecked.setEnabled(true);
						ivChecked.setActivated(true);
					}
					ivChecked.setVisibility(View.VISIBLE);
				} else {
					ivChecked.setVisibility(View.GONE);
				}

				// set data holder
				ButtonViewHolder holder = new ButtonViewHolder();
				holder.sectionName = sectionName;
				holder.positionInSection = positionInSection;
				ivChecked.setTag(holder);
				ivChecked.setOnClickListener(this);

				v.setTag(holder);
				v.setOnClickListener(clickListener);

				// The divider is hidden under a section's last row.
				boolean isLastRowInSection = isLastRowInSection(position);
				View divider = v.findViewById(R.id.row_item_divider);
				if ( isLastRowInSection ){
					divider.setVisibility(View.GONE);
				}
				else{
					divider.setVisibility(View.VISIBLE);
				}
			}
		}
		else { // list format
			boolean isGridItem = isGridItem(position);
			if (convertView == null) {
				LayoutInflater inflater = (LayoutInflater) mContext
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				if (isSectionheader) {
					v = inflater.inflate(R.layout.sgv_header, null);
				} else if (isGridItem) {
					// The packed row is built once, at inflation: item, gap, item, and so on,
					// giving numberOfChildrenInRow * 2 - 1 children with items at even indexes and
					// spacers at odd ones. The binding loop below depends on this order.
					v = (LinearLayout) inflater.inflate(R.layout.sgv_list_row, null);
					LinearLayout ll = (LinearLayout) v.findViewById(R.id.row_item);
					// Construct Row Dynamically based on numberOfChildrenInRow.
					for (int i = 0; i < numberOfChildrenInRow; i++) {
						// Instantiate sgv_data_item.xml
						View child = inflater
								.inflate(R.layout.sgv_data_item, null);
						// width and height = size of the grid item
						ll.addView(child, new LinearLayout.LayoutParams(
								gridItemSizeW, gridItemSizeH));
						// Add spacing between elements with spacing = width of
						// View(~padding)
						if (i < numberOfChildrenInRow - 1) {
							View spaceItem = new View(mContext);
							ll.addView(
									spaceItem,
									new LinearLayout.LayoutParams(
											childrenSpacing[i],
											ll.getHeight()));
						}
					}
				} else {
					v = inflater.inflate(R.layout.sgv_filelist_item, null);
				}
			} else {
				v = convertView;
			}

			String sectionName = whichSection(position);
			if (isSectionheader) {
				// This is a Header
				TextView tv = (TextView) v.findViewById(R.id.header_label);
				tv.setText(sectionName);

				LinearLayout llcheck = (LinearLayout)v.findViewById(R.id.header_check);
				if ( isActionMultiplePick) {
					llcheck.setVisibility(View.VISIBLE);
					llcheck.setOnClickListener(this);
					llcheck.setTag(sectionName);
					ImageView ivChecked= (ImageView)v.findViewById(R.id.iv_check);
					if ( _checkedList.contains(sectionName) ) {
						ivChecked.setSelected(true);
					}else {
						ivChecked.setSelected(false);
					}

				}else {
					llcheck.setVisibility(View.GONE);
				}

			} else if (isGridItem) {
				// This is a Grid Item with numberOfChildrenInRow elements per
				// row
				LinearLayout ll = (LinearLayout) v;
				LinearLayout rowPanel = (LinearLayout) ll.findViewById(R.id.row_item);

				// Row divider
				View divider = ll.findViewById(R.id.row_item_divider);
				divider.setVisibility(View.VISIBLE);

				boolean isLastGridRowInSection = isLastGridItem(position);
				// With isGrid true this is the packed row number within the section.
				int positionInSection = positionInSection(position, true);
				Cursor c = sectionCursors.get(sectionName);
				int imgInSection = sectionRowsCount.get(sectionName + POSTFIX_IMGCOUNT);
				// First cursor index for this row: row 2 with 3 per row starts at cursor row 6.
				// This assumes images occupy cursor indexes 0 up to the image count minus one.
				int cursorStartAt = numberOfChildrenInRow * positionInSection;
				for (int i = 0; i < (numberOfChildrenInRow * 2) - 1; i++) {
					View child = rowPanel.getChildAt(i);
					child.setVisibility(View.VISIBLE);
					ImageView ivThumb;
					if (i % 2 == 0) {
						ivThumb = (ImageView) child.findViewById(R.id.data_item_image);
						ImageView ivVideo = (ImageView) child.findViewById(R.id.ivVideoPlay);
						// Add Images
						if ( !c.moveToPosition(cursorStartAt) ||  ivThumb == null ){
							child.setVisibility(View.INVISIBLE);
							continue;
						}
						if (cursorStartAt >= imgInSection) {
							child.setVisibility(View.INVISIBLE);
							continue;
						}
						// check if new
						String filePath = c.getString(0);
						int kind = c.getInt(1);
						// In list mode the new flag is column 4, not column 5 as in grid mode.
						int isnew = c.getInt(4);
						TextView tvNew = (TextView) child.findViewById(R.id.tvNew);
						if ( isnew == 0) {
							tvNew.setVisibility(View.INVISIBLE);
						}
						else {
							tvNew.setVisibility(View.VISIBLE);
						}

						// A null path shows the no_media image; kind 2 also shows the video play
						// overlay.
						if ( filePath == null ){
							ivVideo.setVisibility(View.GONE);
							Glide.with(mContext).load(R.drawable.no_media).into(ivThumb);
						} else {
							if (kind == 1) {
								ivVideo.setVisibility(View.GONE);
								Glide.with(mContext).load(filePath).error(R.drawable.no_media)
										.centerCrop().placeholder(R.drawable.no_media).animate(R.anim.fade_in).into(ivThumb);
							} else if (kind == 2) {
								ivVideo.setVisibility(View.VISIBLE);
								Glide.with(mContext).load(filePath).error(R.drawable.no_media)
										.centerCrop().placeholder(R.drawable.no_media).animate(R.anim.fade_in).into(ivThumb);
							}
						}

						//set checked item
						ImageView ivChecked = (ImageView)child.findViewById(R.id.data_item_checked);
						if (isActionMultiplePick ) {
							// The key uses this slot's own cursor index, not the row number.
							String sname = ButtonViewHolder.toOwnName(sectionName, cursorStartAt);
							if (_checkedList.contains(sname)) {
								ivChecked.setSelected(true);
							} else {
								ivChecked.setSelected(false);
							}
							if ( _prevCheckedList.contains(sname)) {
								ivChecked.setEnabled(false);
								ivChecked.setActivated(false);
							} else {
								ivChecked.setEnabled(true);
								ivChecked.setActivated(true);
							}
							ivChecked.setVisibility(View.VISIBLE);
						} else {
							ivChecked.setVisibility(View.GONE);
						}

						// set data holder
						ButtonViewHolder holder = new ButtonViewHolder();
						holder.sectionName = sectionName;
						holder.positionInSection = cursorStartAt;
						ivChecked.setTag(holder);
						ivChecked.setOnClickListener(this);

						child.setTag(holder);
						child.setOnClickListener(clickListener);

						// Spacer slots do not advance the cursor index.
						cursorStartAt++;
					} else { // Add Space
						// Spacers stay invisible but keep their width.
						child.setVisibility(View.INVISIBLE);
					}
				}
			} else {
				// With isGrid false, positionInSection skips past the packed image rows to reach
				// this item's cursor index.
				int positionInSection = positionInSection(position, false);
				Cursor c = sectionCursors.get(sectionName);
				ImageView ivThumb = (ImageView)v.findViewById(R.id.ivThumb);
				TextView tvFName = (TextView)v.findViewById(R.id.tvTitle);
				TextView tvNew  = (TextView)v.findViewById(R.id.tvNew  );

				// List-mode single rows read column 3 as the album id and column 4 as the new
				// flag.
				if ( c!=null && c.moveToPosition(positionInSection)) {
					String fileName = ToolTip.getFileName(c.getString(0));
					int kind = c.getInt(1);
					long abid = c.getLong(3);
					int isnew = c.getInt(4);
					// set file icon
					if ( kind == 3 && abid>0 ){
						Bitmap b = getAlbumBitmapImage(abid,50,50);
						if (b != null) {
							ivThumb.setImageBitmap(b);
						}else{
							ivThumb.setImageResource(AndroidTools.getFileExtentionIcon(fileName, 0));
						}
					} else {
						ivThumb.setImageResource(AndroidTools.getFileExtentionIcon(fileName, 0));
					}
					tvFName.setText(fileName);
					if ( isnew == 0 ){
						tvNew.setVisibility(View.INVISIBLE);
					}
					else {
						tvNew.setVisibility(View.VISIBLE);
					}
				}

				//set checked item
				ImageView ivChecked = (ImageView)v.findViewById(R.id.data_item_checked);
				if ( isActionMultiplePick) {
					String sname = ButtonViewHolder.toOwnName(sectionName, positionInSection);
					if ( _checkedList.contains(sname)) {
						ivChecked.setSelected(true);
					}else{
						ivChecked.setSelected(false);
					}
					if ( _prevCheckedList.contains(sname)) {
						ivChecked.setEnabled(false);
						ivChecked.setActivated(false);
					} else {
						ivChecked.setEnabled(true);
						ivChecked.setActivated(true);
					}
					ivChecked.setVisibility(View.VISIBLE);
				}
				else {
					ivChecked.setVisibility(View.GONE);
				}

				// set data holder
				ButtonViewHolder holder = new ButtonViewHolder();
				holder.sectionName = sectionName;
				holder.positionInSection = positionInSection;
				ivChecked.setTag(holder);
				ivChecked.setOnClickListener(this);

				v.setTag(holder);
				v.setOnClickListener(clickListener);
				boolean isLastRowInSection = isLastRowInSection(position);
				View divider = v.findViewById(R.id.row_item_divider);
				if ( isLastRowInSection ){
					divider.setVisibility(View.GONE);
				}
				else{
					divider.setVisibility(View.VISIBLE);
				}
			}
		}
		return v;
	}

	/**
	 * Subtracts each section's header plus rows until the position falls inside one. Example:
	 * sections of 4 and 2 rows span positions 0-4 and 5-7; position 4 is last in the first, and 7
	 * (7 - 5 = 2) is last in the second.
	 */
	private boolean isLastRowInSection(int position) {
		for( String key : sectionCursors.keySet() ) {
			if ( !sectionRowsCount.containsKey(key)) continue;
			int size = sectionRowsCount.get(key);
			size++;
			if ( position == size -1 )
				return true;
			position -= size;
		}
		return false;
	}

	/**
	 * The same walk as above; a header is where the reduced position reaches exactly 0.
	 */
	private boolean isSectionHeader(int position) {
		for( String key : sectionCursors.keySet() ) {
			if ( !sectionRowsCount.containsKey(key)) continue;
			int size = sectionRowsCount.get(key);
			size++;
			if ( position == 0 )
				return true;
			position -= size;
		}
		return false;
	}

	/**
	 * For list mode only: in grid mode the image-row key is absent, so the lookup returns null and
	 * unboxing throws. A section whose header is at headerpos has packed rows at headerpos+1
	 * through headerpos+imgrow. Example: 3 image rows and 2 others span 0-5, so 1-3 are packed
	 * rows and the next header is 6. The loop stops once the position lies before the next header.
	 */
	private boolean isGridItem(int position) {
		int headerpos = 0;
		for( String key : sectionCursors.keySet() ) {
			int size = sectionRowsCount.get(key);
			size++;
			int imgrow = sectionRowsCount.get(key + POSTFIX_IMGROWCOUNT);
			int imglastpos = headerpos + imgrow;
			if ( position > headerpos && position <= (imglastpos) ) {
				return true;
			}
			headerpos += size;
			if ( position < headerpos ) break;
		}
		return false;
	}

	/**
	 * The same walk, true at headerpos + imgrow; with no image rows that position is the header
	 * itself.
	 */
	private boolean isLastGridItem(int position) {
		int headerpos = 0;
		for( String key : sectionCursors.keySet() ) {
			int size = sectionRowsCount.get(key);
			size++;
			int imgrow = sectionRowsCount.get(key + POSTFIX_IMGROWCOUNT);
			int imglastpos = headerpos + imgrow;
			if ( position == imglastpos ) {
				return true;
			}
			headerpos += size;
			if ( position < headerpos ) break;
		}
		return false;
	}

	/**
	 * Returns the section whose header-plus-rows span holds the position, or null past the end.
	 */
	private String whichSection(int position) {
		for( String key : sectionCursors.keySet() ) {
			int size = sectionRowsCount.get(key);
			size++;
			if ( position < size  )
				return key;
			position -= size;
		}
		return null;
	}

	/**
	 * Returns the row index after the header: 0 for the first row, -1 past the end. When viewType
	 * is 0 and isGrid is false, adds the image count minus the image rows, turning a row number
	 * into a cursor index. Example: with 7 images in 3 rows, the first other row sits at 4, and 4
	 * + (7 - 3) - 1 = 7.
	 */
	private int positionInSection(int position, boolean isGrid) {
		for( String key : sectionCursors.keySet() ) {
			int size = sectionRowsCount.get(key);
			size++;
			if ( position >= size  ) {
				position -= size;
				continue;
			}

			if ( !isGrid && viewType == 0) {
				int imgcount = sectionRowsCount.get(key + POSTFIX_IMGCOUNT);
				int imgrwcount = sectionRowsCount.get(key + POSTFIX_IMGROWCOUNT);
				if (imgcount > 0) {
					imgcount -= imgrwcount;
				}
				position += imgcount;
			}
			return position - 1;
		}
		return -1;
	}

	@Override
	public int getViewTypeCount() {
		// Row types: header, packed image row, and single item. Grid mode only ever reports header
		// or single item.
		return 3;
	}

	@Override
	public int getItemViewType(int position) {
		if ( viewType == VIEW_TYPE_GRID ) {
			if ( isSectionHeader(position)) return 0;
		}
		else {
			if ( isSectionHeader(position)) return 0;
			if ( isGridItem(position) ) return 1;
		}
		return 2;
	}

	/**
	 * No row is selectable by the list itself; clicks arrive through the listeners that getView
	 * sets on the views.
	 */
	@Override
	public boolean isEnabled(int position) {
		return false;
	}

	public int gapBetweenChildrenInRow() {
		return childSpacing;
	}

	/**
	 * Takes effect when views are next bound; nothing is refreshed here.
	 */
	public void setMultiplePick(boolean isMultiplePick) {
		isActionMultiplePick = isMultiplePick;
	}

	/**
	 * The bare section name in _checkedList is the section's on/off marker. Turning it on adds a
	 * key for every cursor row without duplicates, previously selected rows included; turning it
	 * off removes the marker and every row key.
	 */
	public void checkAll(String sectionName) {
		Cursor c = sectionCursors.get(sectionName);
		int nCount = c.getCount();

		if ( _checkedList.contains(sectionName)){ // remove all
			_checkedList.remove(sectionName);
			for (int i=0; i< nCount; i++) {
				String key = ButtonViewHolder.toOwnName(sectionName, i);
				if ( _checkedList.contains(key)) _checkedList.remove(key);
			}
		} else { // check all
			_checkedList.add(sectionName);
			for (int i=0; i< nCount; i++) {
				String key = ButtonViewHolder.toOwnName(sectionName, i);
				if ( !_checkedList.contains(key)) _checkedList.add(key);
			}
		}
	}

	/**
	 * Header boxes are told apart by view id; item check marks carry a ButtonViewHolder.
	 * Unchecking one item also drops the section's check-all marker, but checking every item by
	 * hand does not set it. Clicks on previously selected items return before the redraw.
	 */
	@Override
	public void onClick(View v) {
		if ( v.getId() == R.id.header_check) {
			String sectionName = (String) v.getTag();
			checkAll(sectionName);
		}
		else if(v.getTag() instanceof ButtonViewHolder) {
			ButtonViewHolder holder = (ButtonViewHolder) v.getTag();
			String oname = holder.toOwnName();
			if ( _prevCheckedList.contains(oname)) return;
			if (_checkedList.contains(oname)) {
				_checkedList.remove(oname);
				if (_checkedList.contains(holder.sectionName)) {
					_checkedList.remove(holder.sectionName);
				}
			} else {
				_checkedList.add(oname);
			}
		}
		notifyDataSetChanged();
	}


	/**
	 * Names one item by section and cursor position; toOwnName gives the same "section:position"
	 * key used by both check lists.
	 */
	public static class ButtonViewHolder {
		String sectionName;
		int    positionInSection;
		public String toOwnName() {
			return toOwnName(sectionName, positionInSection);
		}
		public static String toOwnName(String sectionName, int pos) {
			return  "" + sectionName + ":" + pos;
		}
		/**
		 * Reads column 0 at the stored position of that section's cursor in the given map; null
		 * when the move fails.
		 */
		public String getFilePath(LinkedHashMap<String, Cursor> cursorMap ){
			String filePath = null;
			Cursor c = cursorMap.get(sectionName );
			if (c.moveToPosition(positionInSection)) {
				filePath = c.getString(0);
			}
			return filePath;
		}
	}

	/**
	 * Keys with a colon after their first character are item keys: each is split into section and
	 * position and read from column 0. Bare section markers are skipped, and the result follows
	 * _checkedList order.
	 */
	public ArrayList<String> getSelected() {
		 ArrayList<String> dataT = new ArrayList<String>();
		for(String citems:_checkedList) {
			if (citems.indexOf(":") > 0 ) {
				String[] tok = citems.split(":");
				Cursor c = sectionCursors.get(tok[0]);
				if ( c!= null) {
					c.moveToPosition(ToolTip.getIntValue(tok[1]));
					dataT.add(c.getString(0));
				}
			}
		}
		return dataT;
	}

	/**
	 * One Options object is reused by every getAlbumBitmapImage call, so inJustDecodeBounds is set
	 * explicitly before each decode.
	 */
	BitmapFactory.Options sBitmapOptionsCache = new BitmapFactory.Options();
	Uri sArtworkUri = Uri.parse("content://media/external/audio/albumart");

	/**
	 * Returns the album art for the id scaled to exactly w by h, or null when it cannot be opened
	 * or decoded, since every exception is swallowed; callers then show the extension icon.
	 */
	public Bitmap getAlbumBitmapImage(long id, int w, int h) {
		Bitmap b =null;
		ContentResolver res =  mContext.getContentResolver();
		Uri uri = ContentUris.withAppendedId(sArtworkUri, id);
		if (uri != null) {
			ParcelFileDescriptor fd = null;
			try {
				fd = res.openFileDescriptor(uri, "r");
				int sampleSize = 1;

				sBitmapOptionsCache.inJustDecodeBounds = true;
				BitmapFactory.decodeFileDescriptor(fd.getFileDescriptor(), null, sBitmapOptionsCache);
				// Doubles the sample size while halving again keeps both sides above the target.
				// Example: 500x500 art for 50x50 passes through 250, 125 and 62, giving sample
				// size 8, a decode of about 62x62, then a final scale to 50x50.
				int nextWidth = sBitmapOptionsCache.outWidth >> 1;
				int nextHeight = sBitmapOptionsCache.outHeight >> 1;
				while (nextWidth > w && nextHeight > h) {
					sampleSize <<= 1;
					nextWidth >>= 1;
					nextHeight >>= 1;
				}
				sBitmapOptionsCache.inSampleSize = sampleSize;

				sBitmapOptionsCache.inJustDecodeBounds = false;
				Bitmap b2 = BitmapFactory.decodeFileDescriptor(fd.getFileDescriptor(), null, sBitmapOptionsCache);

				if (b2 != null) {
					// finally rescale to exactly the size we need
					if (sBitmapOptionsCache.outWidth != w || sBitmapOptionsCache.outHeight != h) {
						Bitmap tmp = Bitmap.createScaledBitmap(b2, w, h, true);
						b2.recycle();
						b2 = tmp;
					}
				}
				b = b2 ;
			} catch (FileNotFoundException e) {
			} catch (Exception ee) {

			} finally {
				// The descriptor is closed whether decoding succeeded or threw.
				try {
					if (fd != null)
						fd.close();
				} catch (IOException e) {
				}
			}
		}
		return b;
	}

}

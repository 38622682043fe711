/*
 * Adapts a map of named media cursors into a ListView that shows either one row per section (the
 * folder list) or each section as a header row followed by grid rows of fixed-size thumbnail
 * cells. The constructor fixes how many cells fit in a row. getCount rebuilds the per-section row
 * counts that whichSection, isSectionHeader, positionInSection and isLastRowInSection all read, so
 * it must run before getView for the current data. Selection lives in one list of "section:index"
 * item keys plus bare section names. Clicks and header checks edit that list under an optional
 * maximum, and getSelected turns the item keys back into cursor rows.
 */
package com.melrenia.nearbig.gallery;

import android.content.Context;
import android.database.Cursor;
import android.util.SparseBooleanArray;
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
import com.melrenia.util.ToolTip;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;

public class SectionedGridViewAdapter extends BaseAdapter implements EzGalleryDefines, View.OnClickListener {

	public static final int VIEW_TYPE_HEADER = 0;
	public static final int VIEW_TYPE_ROW = 1;
	public static final int MIN_SPACING = 5;// minimum spacing between the views in pixels
	private static final String TAG = SectionedGridViewAdapter.class.getSimpleName();
	private SparseBooleanArray idAnimations = new SparseBooleanArray();
	private boolean isActionMultiplePick;
	private int viewType; // 0 : album view, 1 : folder view
	/**
	 * A value of 1 adds a filename label and a play icon to each cell; getSelected reads an extra
	 * thumbnail column for any value other than 0.
	 */
	private int targetType;
	private int listItemRowWidth = -1, gridItemSizeW = -1, gridItemSizeH = -1, listViewHeight = -1;
	/**
	 * Zero or negative means no limit, since both limit checks require a value above zero.
	 */
	private int maxSelectedItems = -1;
	/**
	 * While this is null in folder mode, the adapter shows the folder list; a non-null value
	 * switches to the sectioned grid.
	 */
	private String selectedSection = null;

	private int numberOfChildrenInRow = -1;
	/**
	 * Holds one gap per pair of neighbouring cells, so its length is numberOfChildrenInRow - 1,
	 * matching the spacer views built in getView.
	 */
	private int[] childrenSpacing = null;
	private int childSpacing = -1;

	private LinkedHashMap<String, Cursor> sectionCursors = null;
	/**
	 * Cleared and refilled by every getCount call; the position helpers unbox its values, so it
	 * must hold every key of sectionCursors.
	 */
	private LinkedHashMap<String, Integer> sectionRowsCount = new LinkedHashMap<String, Integer>();

	private Context mContext = null;
	/**
	 * Mixes item keys from ButtonViewHolder.toOwnName with bare section names that mark a fully
	 * checked header; getSelected skips the bare names.
	 */
	private ArrayList<String> _checkedList = new ArrayList<String>();
	/**
	 * Items matched from the preselected paths: they render disabled, ignore clicks, and checkAll
	 * never removes them.
	 */
	private ArrayList<String> _prevCheckedList = new ArrayList<String>();
	private OnGridItemClickListener listener = null;
	private View.OnClickListener selectedSectionlistener = null;
	/**
	 * Paths not yet matched; getCount removes each one as it finds it in a cursor, so a path is
	 * matched only once over repeated calls.
	 */
	private ArrayList<String> prevSelectedFilePath = new ArrayList<String>();
	private int _realCheckedItems = 0; // 국한된 갤러리 데이터에서만 체크 갯수 관리.

	public SectionedGridViewAdapter(Context context, LinkedHashMap<String, Cursor> sectionCursors, int listItemRowWidth, int listViewHeight, int gridItemSizeW,
			int gridItemSizeH, int viewType, int targetType, int maxItem, String selectedSection, String[] prevSelectedFilePath, View.OnClickListener ssListener) {
		this.sectionCursors = sectionCursors;
		this.listItemRowWidth = listItemRowWidth;
		this.gridItemSizeW = gridItemSizeW;
		this.gridItemSizeH = gridItemSizeH;
		this.listViewHeight = listViewHeight;
		this.viewType = viewType;
		this.maxSelectedItems = maxItem;
		this.selectedSection = selectedSection;
		this.selectedSectionlistener = ssListener; // View.OnClickListener

		if (prevSelectedFilePath != null) {
			this.prevSelectedFilePath.addAll(Arrays.asList(prevSelectedFilePath));
			// Counts every preselected path up front, including any that getCount never finds in a
			// cursor.
			this._realCheckedItems = prevSelectedFilePath.length;
		}

		this.targetType = targetType;
		if (targetType == 1) {
			// Type 1 cells show a text label under the thumbnail, so the cell height grows by that
			// label's height.
			this.gridItemSizeH += context.getResources().getDimensionPixelSize(R.dimen.sgv_grid_item_text_view_size);
		}

		// Equal widths are allowed and end up as one cell per row with no gaps.
		if (this.gridItemSizeW > this.listItemRowWidth) { // 옵션 설정 부적합
			throw new IllegalArgumentException("Griditem size cannot be greater that list item row size");
		}

		// Children per row are computed in every mode, since setViewType can switch from the
		// folder list to a section.
		{
			// Example: a 720 px row with 170 px cells gives 4 cells and 40 px spare, so 3 gaps of
			// 13 px pass the first loop check.
			numberOfChildrenInRow = this.listItemRowWidth / this.gridItemSizeW;
			int reminder = this.listItemRowWidth % this.gridItemSizeW;
			// On an exact fit, one cell is dropped so its width becomes gap space, e.g. 700 / 175
			// gives 3 cells with 175 px spare.
			if (reminder == 0) {
				numberOfChildrenInRow = numberOfChildrenInRow - 1;
				reminder = this.gridItemSizeW;
			}

			int redundantChildrenCountInRow = 0;
			int numberOfSpacings = 0;

			// Each pass drops more cells; redundantChildrenCountInRow grows by one per pass, so
			// the total removed goes 0, 1, 3, and so on. Example: 710 / 176 gives 4 cells and 6 px
			// spare, a 2 px gap; the next pass gives 3 cells, 182 px spare and a 91 px gap.
			while (childSpacing < MIN_SPACING) {
				numberOfChildrenInRow = numberOfChildrenInRow - redundantChildrenCountInRow;
				reminder += this.gridItemSizeW * redundantChildrenCountInRow;
				numberOfSpacings = numberOfChildrenInRow - 1;
				if (numberOfSpacings <= 0) {
					// A row that fits only one child has no gaps.
					numberOfChildrenInRow = 1;
					numberOfSpacings = 0;
					break;
				}
				childSpacing = reminder / numberOfSpacings;
				redundantChildrenCountInRow++;
			}
			// The computed gap is replaced here, so every entry of childrenSpacing and
			// gapBetweenChildrenInRow equals MIN_SPACING.
			childSpacing = MIN_SPACING;
			int childSpacingRem = (numberOfSpacings > 0) ? reminder % numberOfSpacings : 0;

			childrenSpacing = new int[numberOfSpacings];
			for (int i = 0; i < numberOfSpacings; i++) {
				childrenSpacing[i] = childSpacing;
			}
		}
		this.mContext = context;
	}

	public void changeCursor(LinkedHashMap<String, Cursor> sectionCursors) {
		// The previous map object is emptied before the swap, so any other holder of it sees it
		// empty; cursors are not closed and no refresh is requested here.
		if (this.sectionCursors != null) {
			this.sectionCursors.clear();
		}
		this.sectionCursors = sectionCursors;
	}

	@Override
	public int getCount() {
		int count = 0;
		sectionRowsCount.clear();
		// In the folder list, each section takes exactly one position.
		if ((viewType == OT_FOLDER) && (selectedSection == null)) {
			count = sectionCursors.size();
		} else {
			// Each section takes one header position plus a rounded-up number of rows: 10 items at
			// 4 per row give 3 rows, 4 positions in all.
			count = sectionCursors.size();
			for (String sectionName : sectionCursors.keySet()) {
				Cursor c = sectionCursors.get(sectionName);
				int sectionCount = c.getCount();
				int numberOfRows = sectionCount / numberOfChildrenInRow;
				if (sectionCount % numberOfChildrenInRow != 0) {
					numberOfRows = numberOfRows + 1;
				}
				sectionRowsCount.put(sectionName, numberOfRows);
				count += numberOfRows;

				// Preselected paths are matched against cursor column 0; this moves the cursor, so
				// getView repositions it before reading.
				if ((prevSelectedFilePath != null) && (prevSelectedFilePath.size() > 0)) {
					String sname = null;
					String filePath = null;
					int pos = 0;
					for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext()) {
						filePath = c.getString(0);
						if (prevSelectedFilePath.contains(filePath)) {
							sname = ButtonViewHolder.toOwnName(sectionName, pos);
							_checkedList.add(sname);
							_prevCheckedList.add(sname);
							// Removing the matched path keeps later getCount calls from adding the
							// same key again; the scan stops once no paths remain.
							prevSelectedFilePath.remove(filePath);
							if (prevSelectedFilePath.size() == 0) {
								break;
							}
						}
						pos++;
					}
				}
			}
		}
		return count;
	}

	@Override
	public Object getItem(int position) {
		// Rows have no backing objects; each cell's identity travels in its ButtonViewHolder tag
		// instead.
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;

		if ((viewType == OT_FOLDER) && (selectedSection == null)) { // 폴더 뷰
			if (convertView == null) {
				LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				LinearLayout rowLayout = (LinearLayout) inflater.inflate(R.layout.sgv_list_row, null);
				v = rowLayout;
				LinearLayout rowPanel = (LinearLayout) rowLayout.findViewById(R.id.row_item);
				View dataItem = inflater.inflate(R.layout.sgv_folderlist_item, null);
				rowPanel.addView(dataItem, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			}

			String sectionName = whichSection(position);
			View v2 = v.findViewById(R.id.row_item_divider);
			v2.setVisibility(View.VISIBLE);
			// Tapping a folder row goes to the section listener, with the row tagged by its
			// section name.
			v.setOnClickListener(selectedSectionlistener);
			v.setTag(sectionName);

			Cursor c = sectionCursors.get(sectionName);
			ImageView ivThumb = (ImageView) v.findViewById(R.id.ivThumb);
			// The folder thumbnail comes from the first cursor row, column 0.
			c.moveToFirst();
			String mediaPath = c.getString(0);
			if (targetType == 1) {
				Glide.with(mContext).load(mediaPath).error(R.drawable.no_media).centerCrop().placeholder(R.drawable.no_media).animate(R.anim.fade_in).into(ivThumb);
			} else {
				// For other target types, a null path loads the placeholder drawable directly
				// instead of a file.
				if (mediaPath == null) Glide.with(mContext).load(R.drawable.no_media).into(ivThumb);
				else
					Glide.with(mContext).load(mediaPath).error(R.drawable.no_media).centerCrop().placeholder(R.drawable.no_media).animate(R.anim.fade_in).into(ivThumb);
			}

			TextView tv = (TextView) v.findViewById(R.id.tvTitle);
			// Shows the section name with its item count, e.g. "Camera(12)".
			tv.setText(sectionName + "(" + c.getCount() + ")");

		} else {
			boolean isSectionheader = isSectionHeader(position);

			// getItemViewType keeps headers and rows apart, so a recycled convertView already has
			// the right layout.
			if (convertView == null) {
				LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				if (isSectionheader) {
					v = inflater.inflate(R.layout.sgv_header, null);
				} else {
					LinearLayout rowLayout = (LinearLayout) inflater.inflate(R.layout.sgv_list_row, null);
					v = rowLayout;
					LinearLayout rowPanel = (LinearLayout) rowLayout.findViewById(R.id.row_item);
					// Cells sit at even child indices with spacer views at odd indices, giving 2n
					// - 1 children; binding and last-row hiding rely on this layout.
					for (int i = 0; i < numberOfChildrenInRow; i++) {
						View dataItem = inflater.inflate(R.layout.sgv_data_item, null);
						if (targetType == 1) {
							View t = dataItem.findViewById(R.id.data_item_text);
							t.setVisibility(View.VISIBLE);
						}
						rowPanel.addView(dataItem, new LinearLayout.LayoutParams(gridItemSizeW, gridItemSizeH));
						if (i < numberOfChildrenInRow - 1) {
							View hspace = new View(mContext);
							rowPanel.addView(hspace, new LinearLayout.LayoutParams(childrenSpacing[i], rowPanel.getHeight()));
						}
					}
				}
			}

			String sectionName = whichSection(position);
			if (isSectionheader) {
				TextView tv = (TextView) v.findViewById(R.id.header_label);
				tv.setText(sectionName);

				LinearLayout llcheck = (LinearLayout) v.findViewById(R.id.header_check);
				// The header check box appears only in multiple pick; its selected state comes
				// from the bare section-name key.
				if (isActionMultiplePick) {
					llcheck.setVisibility(View.VISIBLE);
					// Routed to onClick, which recognises this view by its header_check id.
					llcheck.setOnClickListener(this);
					llcheck.setTag(sectionName);

					ImageView ivChecked = (ImageView) v.findViewById(R.id.iv_check);
					if (_checkedList.contains(sectionName)) {
						ivChecked.setSelected(true);
					} else {
						ivChecked.setSelected(false);
					}
				} else {
					llcheck.setVisibility(View.GONE);
				}
			} else { // 그리드뷰의 데이터들을 표시
				LinearLayout rowPanel = (LinearLayout) v.findViewById(R.id.row_item);
				View v2 = v.findViewById(R.id.row_item_divider);
				v2.setVisibility(View.VISIBLE);
				boolean isLastRowInSection = isLastRowInSection(position);
				int positionInSection = positionInSection(position);

				Cursor c = sectionCursors.get(sectionName);
				// The first cursor index for this row is the row index times the cells per row;
				// e.g. row 2 at 4 per row starts at 8.
				int cursorStartAt = numberOfChildrenInRow * positionInSection;
				for (int i = 0; i < numberOfChildrenInRow * 2 - 1; i++) {
					View itemView = rowPanel.getChildAt(i);
					// Every child is made visible first, so cells hidden when this view last
					// showed a shorter final row come back.
					itemView.setVisibility(View.VISIBLE);

					if ((i % 2) == 0) {
						ImageView ivThumb = (ImageView) itemView.findViewById(R.id.data_item_image);
						ImageView ivVideo = (ImageView) itemView.findViewById(R.id.ivVideoPlay);
						// Past the cursor's end in a last row, binding is skipped; those cells are
						// hidden further down.
						if (c.moveToPosition(cursorStartAt) && (ivThumb != null)) {
							String mediaPath = c.getString(0);
							if (targetType == 1) { // 비디오 피커
								Glide
								.with(mContext)
								.load(mediaPath)
								.error(R.drawable.no_media)
								.centerCrop()
								.placeholder(R.drawable.no_media)
								.animate(R.anim.fade_in)
								.into(ivThumb);
								
								ivVideo.setVisibility(View.VISIBLE);
								TextView info = (TextView) itemView.findViewById(R.id.data_item_text);
								info.setText(ToolTip.getFileName(mediaPath));
							} else {
								ivVideo.setVisibility(View.GONE);
								if (mediaPath == null) Glide.with(mContext).load(R.drawable.no_media).into(ivThumb);
								else
									Glide
									.with(mContext)
									.load(mediaPath)
									.error(R.drawable.no_media)
									.centerCrop()
									.placeholder(R.drawable.no_media)
									.animate(R.anim.fade_in)
									.into(ivThumb);
							}
							
							if (isActionMultiplePick) {
								ImageView ivChecked = (ImageView) itemView.findViewById(R.id.data_item_checked);
								// Built from the item's index in the section cursor, the same key
								// form used by getCount, checkAll and onClick.
								String sname = ButtonViewHolder.toOwnName(sectionName, cursorStartAt);
								if (_checkedList.contains(sname)) {
									ivChecked.setSelected(true);
								} else {
									ivChecked.setSelected(false);
								}

								if (_prevCheckedList.contains(sname)) {
									ivChecked.setEnabled(false);
									ivChecked.setActivated(false);
								} else {
									ivChecked.setEnabled(true);
									ivChecked.setActivated(true);
								}
								ivChecked.setVisibility(View.VISIBLE);
							} else {
								View ivChecked = itemView.findViewById(R.id.data_item_checked);
								ivChecked.setVisibility(View.GONE);
							}
						}
						
						
						// The holder is set even when the cursor move failed; onClick rebuilds the
						// selection key from it.
						ButtonViewHolder holder = new ButtonViewHolder();
						holder.sectionName = sectionName;
						holder.positionInSection = cursorStartAt;
						itemView.setTag(holder);

						itemView.setOnClickListener(this);
						cursorStartAt = cursorStartAt + 1;
					}
				}

				// On the last row, the divider and trailing children are hidden. Example: 10 items
				// at 4 per row leave 2 in the last row, so children from index 3 on (spacer, cell,
				// spacer, cell) are hidden. When the count divides evenly, nothing is hidden.
				if (isLastRowInSection) {
					v2.setVisibility(View.INVISIBLE);
					int sectionCount = sectionCursors.get(sectionName).getCount();
					int childrenInLastRow = sectionCount % numberOfChildrenInRow;
					if (childrenInLastRow > 0) {
						int numberOfRemainingSpaces = childrenInLastRow - 1;
						for (int i = childrenInLastRow + numberOfRemainingSpaces; i < rowPanel.getChildCount(); i++) {
							View itemView = rowPanel.getChildAt(i);
							itemView.setVisibility(View.INVISIBLE);
						}
					}
				}
			}
		}
		return v;
	}

	public void setTargetType(int type) {
		targetType = type;
	}

	/**
	 * selectedSection changes only when switching to VIEW_TYPE_ROW; any other value keeps the
	 * previous section.
	 */
	public void setViewType(int vtype, String sectionName) {
		viewType = vtype;
		if (vtype == VIEW_TYPE_ROW) {
			selectedSection = sectionName;
		}
	}

	/**
	 * Walks blocks of rows plus one header. Example: section A with 3 rows spans 0..3 and B with 2
	 * rows spans 4..6, so positions 3 and 6 are last rows.
	 */
	private boolean isLastRowInSection(int position) {

		for (String headerTitle : sectionCursors.keySet()) {
			int size = sectionRowsCount.get(headerTitle) + 1;
			if (position == size - 1) {
				return true;
			} else {
				position = position - size;
			}
		}
		return false;
	}

	/**
	 * True only at the first position of a block, where the header sits.
	 */
	private boolean isSectionHeader(int position) {

		for (String headerTitle : sectionCursors.keySet()) {
			int size = sectionRowsCount.get(headerTitle) + 1;
			if (position == 0) {
				return true;
			} else {
				position = position - size;
			}
		}
		return false;
	}

	/**
	 * In the folder list, returns the nth key in insertion order; otherwise returns the block
	 * containing the position. Returns null if the position is out of range.
	 */
	private String whichSection(int position) {

		if ((viewType == OT_FOLDER) && (selectedSection == null)) {
			int nCnt = 0;
			for (String s : sectionCursors.keySet()) {
				if (nCnt++ == position) {
					return s;
				}
			}
		} else {
			for (String headerTitle : sectionCursors.keySet()) {
				int size = sectionRowsCount.get(headerTitle) + 1;
				if (position < size) {
					return headerTitle;
				} else {
					position = position - size;
				}
			}
		}

		return null;
	}

	/**
	 * Returns the row index within the section, with the header at -1; e.g. position 5 in the
	 * example above gives 5 - 4 - 1 = 0, B's first row.
	 */
	private int positionInSection(int position) {

		for (String headerTitle : sectionCursors.keySet()) {
			int size = sectionRowsCount.get(headerTitle) + 1;
			if (position < size) {
				return position - 1;
			} else {
				position = position - size;
			}
		}
		return -1;
	}

	@Override
	public int getViewTypeCount() {
		return 2;
	}

	@Override
	public int getItemViewType(int position) {
		int viewType = 1;
		// Only sectioned modes report header type 0, so a header layout is never handed back for a
		// grid row.
		if (((this.viewType == VIEW_TYPE_HEADER) || ((this.viewType == VIEW_TYPE_ROW) && (selectedSection != null))) && isSectionHeader(position)) {
			viewType = 0;
		}
		return viewType;
	}

	@Override
	public boolean isEnabled(int position) {
		// Turns off ListView item clicks; taps are handled by the listeners set on child views in
		// getView.
		return false;
	}

	public int gapBetweenChildrenInRow() {
		return childSpacing;
	}

	/* ---------------------- CustomControl ------------------------------- */

	public void setMultiplePick(boolean isMultiplePick) {
		isActionMultiplePick = isMultiplePick;
	}

	public void setListener(OnGridItemClickListener listener) {
		this.listener = listener;
	}

	/**
	 * Toggles a whole section. Unchecking keeps preselected items. Checking counts only items not
	 * yet in the list against the limit: with a limit of 10 and 6 checked, a 5-item section with 1
	 * already checked gives 6 + 4 = 10, which is allowed.
	 */
	public void checkAll(String sectionName) {
		Cursor c = sectionCursors.get(sectionName);
		int nCount = c.getCount();
		if (_checkedList.contains(sectionName)) {
			_checkedList.remove(sectionName);
			for (int i = 0; i < nCount; i++) {
				String key = ButtonViewHolder.toOwnName(sectionName, i);
				if (_checkedList.contains(key) && !_prevCheckedList.contains(key)) {
					_checkedList.remove(key);
					_realCheckedItems--;
				}
			}
		} else {
			// 갤러리 데이터에서만 카운팅
			// Max. 제한
			int nNew = 0;
			for (int i = 0; i < nCount; i++) {
				if (!_checkedList.contains(ButtonViewHolder.toOwnName(sectionName, i))) {
					nNew++;
				}
			}
			if (maxSelectedItems > 0 && (_realCheckedItems + nNew > maxSelectedItems)) {
				String msg = String.format(mContext.getString(R.string.msg_cenb_bwa_attimage_maxcnt), maxSelectedItems);
				AndroidTools.showCustomDialog(mContext, 9001, msg);
			} else {
				_checkedList.add(sectionName);
				for (int i = 0; i < nCount; i++) {
					String key = ButtonViewHolder.toOwnName(sectionName, i);
					if (!_checkedList.contains(key)) {
						_checkedList.add(key);
						_realCheckedItems++;
					}
				}
			}
		}
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.header_check) {
			String sectionName = (String) v.getTag();
			checkAll(sectionName);
		} else {
			if (v.getTag() instanceof ButtonViewHolder) {

				ButtonViewHolder holder = (ButtonViewHolder) v.getTag();
				String oname = holder.toOwnName();

				// Preselected items are locked; returning here also skips the refresh.
				if (_prevCheckedList.contains(oname)) { return; }

				// 체크리스트에 있다면, 지워. ^^
				if (_checkedList.contains(oname)) {
					_checkedList.remove(oname);
					_realCheckedItems--;

					// ----------------- header distroy
					if (_checkedList.contains(holder.sectionName)) {
						_checkedList.remove(holder.sectionName);
					}
				} else {
					// The limit compares the running count, not the list size, since the list also
					// holds section names.
					if ((maxSelectedItems > 0) && (_realCheckedItems >= maxSelectedItems)) {
						String msg = String.format(mContext.getString(R.string.msg_cenb_bwa_attimage_maxcnt), maxSelectedItems);
						AndroidTools.showCustomDialog(mContext, 9001, msg);
						// Returns before the listener call and the refresh, so nothing changes on
						// screen.
						return;
					} else _checkedList.add(oname);
					_realCheckedItems++;
				}

				// The listener runs after the list is updated and receives the cursor index as the
				// position.
				if (listener != null) listener.onGridItemClicked(holder.sectionName, holder.positionInSection, v);
			}
		}
		notifyDataSetChanged();
	}

	/**
	 * Builds results in the order items were checked, reading column 0 as the path and column 1 as
	 * a long.
	 */
	public ArrayList<CustomGallery> getSelected() {
		ArrayList<CustomGallery> dataT = new ArrayList<CustomGallery>();

		for (String citems : _checkedList) {
			// indexOf > 0 skips bare section names, which carry no index.
			if (citems.indexOf(":") > 0) {
				String tok[] = citems.split(":");
				Cursor c = sectionCursors.get(tok[0]);
				if (c != null) {
					c.moveToPosition(ToolTip.getIntValue(tok[1]));
					if (targetType == 0) dataT.add(new CustomGallery(c.getString(0),c.getLong(1), targetType));
					else {
						CustomGallery cg = new CustomGallery(c.getString(0), c.getLong(1), targetType);
						cg.fid = cg._id;
						cg.thumbPath = c.getString(2);
						dataT.add(cg);
					}
				}
			}
		}
		return dataT;
	}

	/**
	 * Its key format "section:index" is shared by selection, rendering and getSelected.
	 */
	public static class ButtonViewHolder {
		String sectionName;
		int positionInSection;

		public String toOwnName() {
			return toOwnName(sectionName, positionInSection);
		}

		public static String toOwnName(String sectionName, int pos) {
			return sectionName + ":" + pos;
		}
	}

	public interface OnGridItemClickListener {
		public void onGridItemClicked(String sectionName, int positionInSection, View v);
	}
}

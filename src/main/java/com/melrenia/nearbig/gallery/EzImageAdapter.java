/*
 * Feeds a draggable grid with local gallery items, building one cell per item from a video layout
 * or an image layout chosen by pickType. Each item carries a selection flag, isSeleted, that
 * selectAll writes across the whole list and getSelected reads back. pickType and
 * isActionMultiplePick take effect only when getView inflates a new cell, so they should be set
 * before the grid first draws. Every delete button shares one listener and finds its item through
 * a tag that getView rebinds on each call.
 */
package com.melrenia.nearbig.gallery;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.melrenia.nearbig.R;
import com.melrenia.util.ImageUtils;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.askerov.dynamicgrid.BaseDynamicGridAdapter;

public class EzImageAdapter extends BaseDynamicGridAdapter  {
	private LayoutInflater infalter;
	/**
	 * A value of 1 selects the video layout and Glide loading from sdcardPath; any other value
	 * uses the image layout.
	 */
	private int pickType;
	/**
	 * When true, cells show the selection marker and hide the delete button; when false, the
	 * reverse.
	 */
	private boolean isActionMultiplePick;

	public EzImageAdapter(Context context, List<CustomGallery> items, int columnCount) {
		super(context, items, columnCount);
		infalter = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@SuppressWarnings("unchecked")
	@Override
	public CustomGallery getItem(int position) {
		return (CustomGallery) super.getItem(position);
	}

	@Override
	public ArrayList<CustomGallery> getItems() {
		return (ArrayList<CustomGallery>) super.getItems();
	}

	public void setPicketType(int type) {
		pickType = type;
	}

	public void setMultiplePick(boolean isMultiplePick) {
		isActionMultiplePick = isMultiplePick;
	}

	/**
	 * Sets the flag on every item, then refreshes the grid; on an empty list only the refresh
	 * happens.
	 */
	public void selectAll(boolean selection) {
		int size = getCount();
		for (int i = 0; i < size; i++) {
			getItem(i).isSeleted = selection;
		}
		notifyDataSetChanged();
	}

	/**
	 * Builds a new list of the flagged items in grid order; it is empty when none are flagged.
	 */
	public ArrayList<CustomGallery> getSelected() {
		ArrayList<CustomGallery> dataT = new ArrayList<CustomGallery>();

		ArrayList<CustomGallery> data = getItems();

		for (int i = 0; i < data.size(); i++) {
			if (data.get(i).isSeleted) {
				dataT.add(data.get(i));
			}
		}

		return dataT;
	}

	public String getImagetPath(int index) {
		CustomGallery cg = getItem(index);
		return cg != null ? cg.sdcardPath : null;
	}

	/**
	 * The array is sized to the current count, and an item with a null path leaves a null entry.
	 */
	public String[] getImagetPath() {
		String [] paths = new String[getCount()];
		for (int i=0, size = getCount();i<size; i++) {
			paths[i] = getItem(i).sdcardPath ;
		}
		return paths;
	}  

	public void addAll(ArrayList<CustomGallery> files) {
		addAll(files, true);
	}

	/**
	 * With bclear true the existing items are removed first, so addAll(files) replaces the
	 * contents; with false the files are appended. An exception from clear or add is printed and
	 * swallowed, and the grid is refreshed either way.
	 */
	public void addAll(ArrayList<CustomGallery> files,
			boolean bclear) {

		try {

			if (bclear)
				super.clear();

			super.add(files);
			 
		} catch (Exception e) {
			e.printStackTrace();
		}
		notifyDataSetChanged();
	}
	
	/**
	 * The item comes from the clicked button's tag, which getView sets on every bind.
	 */
	View.OnClickListener _deleteItemListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			CustomGallery item = (CustomGallery) v.getTag();
			remove(item);
		}
	};

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		CustomGallery item = getItem(position);  

		ViewHolder holder;
		// Layout and visibility are fixed only here; a recycled view keeps them, so changing
		// pickType or isActionMultiplePick later does not restyle cells that already exist.
		if (convertView == null) {
			holder = new ViewHolder();
			if (pickType == 1) {
				convertView = infalter.inflate(R.layout.gallery_video_item, null);

				holder.imgVideoPlay = (ImageView) convertView
										.findViewById(R.id.ivVideoPlay); 
				holder.imgVideoPlay.setVisibility(View.VISIBLE);

			} else {
				convertView = infalter.inflate(R.layout.gallery_item, null); 
			}

			holder.imgQueue = (ImageView) convertView
					.findViewById(R.id.imgQueue);

			holder.imgQueueMultiSelected = (ImageView) convertView
					.findViewById(R.id.imgQueueMultiSelected);

			holder.imgQueueDeleted = (ImageView) convertView
					.findViewById(R.id.btnDelete);
			holder.imgQueueDeleted.setOnClickListener(_deleteItemListener);

			if (isActionMultiplePick) {
				holder.imgQueueMultiSelected.setVisibility(View.VISIBLE);
				holder.imgQueueDeleted.setVisibility(View.GONE);
			} else {
				holder.imgQueueMultiSelected.setVisibility(View.GONE);
				holder.imgQueueDeleted.setVisibility(View.VISIBLE);
			}

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// The tag is rebound on every call because a recycled view can move to another position,
		// and delete would otherwise remove the item it showed before.
		holder.imgQueueDeleted.setTag(item);
		if (pickType == 1) {
			try {
				Glide.with(getContext()).load(item.sdcardPath).centerCrop().placeholder(R.drawable.no_media).animate(R.anim.fade_in).into(holder.imgQueue); 
				if (isActionMultiplePick) {
					holder.imgQueueMultiSelected.setSelected(item.isSeleted);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			if (item.fid > 0) {
				// item carries its own thumbnail bytes; decode them instead of loading the file
				Glide.clear(holder.imgQueue);
				// The clear above cancels any Glide load still queued for this recycled view, so
				// that load cannot overwrite the decoded bitmap; the bytes are decoded with 100 by
				// 100 passed as the target size.
				Bitmap bmpImg = ImageUtils.SafeDecodeBitmapArray(item.thumbData, 100, 100);
					try {
						holder.imgQueue.setImageBitmap(bmpImg);
 
					if (isActionMultiplePick) {
						holder.imgQueueMultiSelected.setSelected(item.isSeleted);
					} 
				} catch (Exception e) {
					e.printStackTrace();
				}

			} else { 
				try {
					Glide.with(getContext()).load(item.sdcardPath).centerCrop().placeholder(R.drawable.no_media).animate(R.anim.fade_in).into(holder.imgQueue); 
					if (isActionMultiplePick) {
						holder.imgQueueMultiSelected.setSelected(item.isSeleted);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			} 
		}
		return convertView;
	}

	/**
	 * Caches the child views found at inflation so that rebinding skips the lookups; imgVideoPlay
	 * is set only for the video layout.
	 */
	public class ViewHolder {
		ImageView imgQueue;
		ImageView imgVideoPlay;
		ImageView imgQueueMultiSelected;
		ImageView imgQueueDeleted;
	}

	public void clearCache() {

	}

	/**
	 * Returns the mini thumbnail, or null when none can be made. It is written as a JPEG at
	 * quality 100 to the path part of thumbPath, and the bitmap is still returned if that write
	 * fails. Being synchronized, calls on one adapter run one at a time.
	 */
	private synchronized Bitmap makeVideoThumb(String srcVideo,
			String thumbPath) {
		Bitmap thumb = ThumbnailUtils.createVideoThumbnail(srcVideo, MediaStore.Video.Thumbnails.MINI_KIND);
		if (thumb != null) {
			Uri myUri = Uri.parse(thumbPath);
			FileOutputStream fout = null;
			try {
				fout = new FileOutputStream(myUri.getPath());
				thumb.compress(Bitmap.CompressFormat.JPEG , 100, fout);
				fout.flush();
				fout.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		return thumb;
	} 
}

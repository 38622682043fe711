/*
 * Feeds a draggable grid with network gallery items, and Glide loads each cell's picture from a
 * URL. Every cell shows the selection marker and hides the delete button, fixed when the cell is
 * inflated. Each bind redraws the marker from the item's isSeleted flag, so recycled cells show
 * the current item's state. addAll replaces or appends items depending on bclear and refreshes the
 * grid.
 */
package com.melrenia.nearbig.gallery;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.melrenia.nearbig.R;

import java.util.ArrayList;
import java.util.List;

import org.askerov.dynamicgrid.BaseDynamicGridAdapter;

public class EzImageAdapterNet extends BaseDynamicGridAdapter  {
	private LayoutInflater infalter; 

	public EzImageAdapterNet(Context context, List<CustomGalleryNet> items, int columnCount) {
		super(context, items, columnCount);
		infalter = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@SuppressWarnings("unchecked")
	@Override
	public CustomGalleryNet getItem(int position) {
		return (CustomGalleryNet) super.getItem(position);
	}

	@Override
	public ArrayList<CustomGalleryNet> getItems() {
		return (ArrayList<CustomGalleryNet>) super.getItems();
	} 
 
	
	public void addAll(ArrayList<CustomGalleryNet> files) {
		addAll(files, true);
	}

	/**
	 * With bclear true the grid is cleared before files are added. An exception is printed and
	 * swallowed, and the refresh still runs.
	 */
	public void addAll(ArrayList<CustomGalleryNet> files,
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
	 * The item comes from the button's tag, which getView rebinds on each call.
	 */
	View.OnClickListener _deleteItemListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			CustomGalleryNet item = (CustomGalleryNet) v.getTag();
			remove(item);
		}
	};

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		CustomGalleryNet item = getItem(position);  

		ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = infalter.inflate(R.layout.gallery_item, null);
			holder.imgQueue = (ImageView) convertView
					.findViewById(R.id.imgQueue);

			holder.imgQueueMultiSelected = (ImageView) convertView
					.findViewById(R.id.imgQueueMultiSelected);

			holder.imgQueueDeleted = (ImageView) convertView
					.findViewById(R.id.btnDelete);
			holder.imgQueueDeleted.setOnClickListener(_deleteItemListener);

			holder.imgQueueDeleted.setVisibility(View.GONE);
			holder.imgQueueMultiSelected.setVisibility(View.VISIBLE);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		holder.imgQueueDeleted.setTag(item);
		// Both branches set the state explicitly, so a recycled cell never keeps the previous
		// item's marker.
		if (item.isSeleted) {
			holder.imgQueueMultiSelected.setSelected(true);
		}else {
			holder.imgQueueMultiSelected.setSelected(false);
		}
		
		// Loads the thumbnail URL when it is non-null and falls back to the full image URL
		// otherwise.
		if (item.thumbImgUrl != null) {
			Glide.with(getContext()).load(item.thumbImgUrl).centerCrop().placeholder(R.drawable.no_media).animate(R.anim.fade_in).into(holder.imgQueue); 
		} else {
			Glide.with(getContext()).load(item.imgUrl).centerCrop().placeholder(R.drawable.no_media).animate(R.anim.fade_in).into(holder.imgQueue); 
		}
		  
		return convertView;
	}

	/**
	 * imgVideoPlay is never assigned in this adapter and stays null.
	 */
	public class ViewHolder {
		ImageView imgQueue;
		ImageView imgVideoPlay;
		ImageView imgQueueMultiSelected;
		ImageView imgQueueDeleted;
	} 
}

/*
 * Fills list rows with members for the attendee list: a thumbnail, the name and a profile line.
 * Rows are inflated once and reused through a ViewHolder stored as the view's tag. A thumbnail
 * width is computed from the screen at construction and recomputed whenever onConfigurationChanged
 * is called.
 */
package com.melrenia.nearbig.schedule;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melrenia.app.CheckImageView;
import com.melrenia.app.DontPressWithParentButton;
import com.melrenia.nearbig.R;
import com.melrenia.nearbig.conf.NMConfiguration;
import com.melrenia.nearbig.data.BaseMember;
import com.melrenia.nearbig.db.MoimDBAdapter;
import com.melrenia.util.AndroidTools;
import com.melrenia.util.ImageUtils;

import java.util.ArrayList;

public class MoimScheduleAttendUserListAdapter extends ArrayAdapter<BaseMember>{
	private int mResource;
	private LayoutInflater mInflater;
	private View.OnClickListener mClickListener;
	private long _myUopk;
	
	private int _viewWidth = 0;
	private int _viewHeight = 0;
	
	/**
	 * Taking the smaller screen side means this width stays the same when the device rotates, for
	 * example 1080 on a 1080 by 1920 screen either way.
	 */
	private int _thumbLayoutWidth = 0;
	
	class ViewHolder {
		public TextView tvAddrbookName;
		public TextView tvAddrbookPhone;
		public CheckImageView ivAddrbookThumbnail;
		public CheckBox cbAddrbook;
		public DontPressWithParentButton btnFRNDS;
		public LinearLayout ll_main;
	}
	
	public MoimScheduleAttendUserListAdapter(Context context, int layoutResource, View.OnClickListener clickListener, ArrayList<BaseMember> objects) {
		super(context, layoutResource, objects);
		mResource = layoutResource;
		mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mClickListener = clickListener;
		
		_myUopk = NMConfiguration.getInstance(context).getUOPK();
		
		DisplayMetrics dm = getContext().getResources().getDisplayMetrics();
        _viewWidth = dm.widthPixels;
        _viewHeight = dm.heightPixels;
		
		_thumbLayoutWidth = Math.min(_viewWidth, _viewHeight) - (int)AndroidTools.dipToPixels(getContext(), 35F);
	}
	
	/**
	 * Not called by the framework for an adapter; the owner must forward its configuration change
	 * here to refresh the sizes.
	 */
	public void onConfigurationChanged(Configuration newConfig) {
		DisplayMetrics dm = getContext().getResources().getDisplayMetrics();
        _viewWidth = dm.widthPixels;
        _viewHeight = dm.heightPixels;
		
		_thumbLayoutWidth = Math.min(_viewWidth, _viewHeight) - (int)AndroidTools.dipToPixels(getContext(), 35F);
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		BaseMember mBaseMember = getItem(position);
		// A null item skips binding and returns convertView as given, which may be null.
		if(mBaseMember != null) {
			ViewHolder vh;
			
			// Only a new view pays for findViewById lookups; a recycled view gets its holder back
			// from the tag.
			if(convertView == null) {
				convertView = mInflater.inflate(mResource, parent, false);
				
				vh = new ViewHolder();
				vh.cbAddrbook = (CheckBox)convertView.findViewById(R.id.cbAddrbook);
				vh.ivAddrbookThumbnail = (CheckImageView)convertView.findViewById(R.id.ivAddrbookThumbnail);
				vh.ll_main = (LinearLayout)convertView.findViewById(R.id.ll_main);
				vh.tvAddrbookName = (TextView)convertView.findViewById(R.id.tvAddrbookName);
				vh.tvAddrbookPhone = (TextView)convertView.findViewById(R.id.tvAddrbookPhone);
				
				vh.btnFRNDS = (DontPressWithParentButton)convertView.findViewById(R.id.btnFRNDS);
				convertView.setTag(vh);
			} else {
				vh = (ViewHolder)convertView.getTag();
			}
			
			// A photo ID of 0 or less, a missing stored photo, or no decoded bytes all fall back
			// to the default photo drawable.
			if(mBaseMember.getPhotoid() > 0) {
				byte[] mbb = MoimDBAdapter.getInstance(getContext()).getPhoto(mBaseMember.getPhotoid(), "9");

				if(mbb != null) {
					// The photo is decoded to at most about 100 by 100 pixels and stored on the
					// member as well as shown.
					Bitmap bmp = ImageUtils.SafeDecodeBitmapArray(mbb, 100, 100);
					
                	mBaseMember.setPhoto(bmp);
                	vh.ivAddrbookThumbnail.setImageBitmap(bmp);
				} else {
					vh.ivAddrbookThumbnail.setImageResource(R.drawable.photo);
				}
			} else {
				vh.ivAddrbookThumbnail.setImageResource(R.drawable.photo);
			}
			
			// The checkbox and button in the shared row layout are always hidden in this list.
			vh.cbAddrbook.setVisibility(View.GONE);
			vh.btnFRNDS.setVisibility(View.GONE);
			
			vh.tvAddrbookName.setText(mBaseMember.getName());
			if(mBaseMember.getProfileInfo() != null) {
				vh.tvAddrbookPhone.setText(mBaseMember.getProfileInfo());
			} else {
				// Setting empty text on null matters because a recycled row would otherwise keep
				// the previous member's profile line.
				vh.tvAddrbookPhone.setText("");
			}
		}
		
		return convertView;
	}
}

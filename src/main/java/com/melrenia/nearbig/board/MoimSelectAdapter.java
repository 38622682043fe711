/*
 * An ArrayAdapter that renders MoimInfo rows as a pick list and tracks the chosen entries in
 * mCheckMoim, keyed by id. getView turns rows whose id is -9 into plain captions. Other rows get a
 * checkbox in multi-check mode or a radio button in single mode, with a thumbnail read through
 * MoimDBAdapter. The check state is re-derived from mCheckMoim on every bind, and the control is
 * tagged with its item. onClick reads that tag, updates the table, then forwards the click to the
 * caller's listener.
 */
package com.melrenia.nearbig.board;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import com.melrenia.app.CheckImageView;
import com.melrenia.nearbig.R;
import com.melrenia.nearbig.data.MoimInfo;
import com.melrenia.nearbig.db.MoimDBAdapter;
import com.melrenia.util.ImageUtils;

import java.util.ArrayList;
import java.util.Hashtable;

public class MoimSelectAdapter extends ArrayAdapter<MoimInfo> implements View.OnClickListener {
	private int mResource;

	private boolean mbSupportMultiCheck = false;
	private View.OnClickListener mCheckListener = null;
	/**
	 * Key is MoimInfo.getId(). In multi mode any number of entries may be held; the radio path
	 * clears the table before adding, so single mode keeps at most one.
	 */
	private Hashtable<Long, MoimInfo> mCheckMoim = new Hashtable<Long, MoimInfo>();

	public MoimSelectAdapter(Context context, int listitem, ArrayList<MoimInfo> data_moim, View.OnClickListener checkListener, boolean bSupportMultiCheck) {
		super(context, listitem, data_moim);
		this.mResource = listitem;
		mbSupportMultiCheck = bSupportMultiCheck;
		mCheckListener = checkListener;
	}

	/**
	 * Returns the live table rather than a copy, so later clicks keep changing what the caller
	 * holds.
	 */
	public Hashtable<Long, MoimInfo> getCheckedItem() {
		return mCheckMoim;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		MoimInfo item = getItem(position);

		if (item != null) {
			// Only freshly inflated views get the text size and hidden subText; recycled views
			// already carry both.
			if (view == null) {
				LayoutInflater vi = LayoutInflater.from(this.getContext());
				view = vi.inflate(mResource, null);
				TextView main = (TextView) view.findViewById(R.id.mainText);
				main.setTextSize(TypedValue.COMPLEX_UNIT_PX, getContext().getResources().getDimensionPixelSize(R.dimen.font_size_label_basic));
				view.findViewById(R.id.subText).setVisibility(View.GONE);
			}

			LinearLayout layout = (LinearLayout) view.findViewById(R.id.layout_content);
			final CheckBox cb = (CheckBox) view.findViewById(R.id.CheckBox01);
			final RadioButton rb = (RadioButton) view.findViewById(R.id.radioButton01);
			TextView tvName = (TextView) view.findViewById(R.id.mainText);
			CheckImageView ivThumb = (CheckImageView) view.findViewById(R.id.thumbnail);

			if (item.getId() == -9L) { // text-only header row, not selectable
				ivThumb.setVisibility(View.GONE);
				cb.setVisibility(View.GONE);
				rb.setVisibility(View.GONE);
				
				tvName.setTextColor(0xff717989);
				tvName.setText(item.getTitle());
				view.setBackgroundColor(0xffd9dee3);
				
			} else {
				// A recycled view may have been a header row last time, so the white background
				// and the thumbnail visibility further down are set again on every bind.
				view.setBackgroundColor(0xffffffff);
				
				if (mbSupportMultiCheck) {
					cb.setVisibility(View.VISIBLE);
					// The state is set explicitly both ways because a recycled control may still
					// show another item's check state.
					if (mCheckMoim.containsKey(item.getId())) {
						cb.setChecked(true);
					} else {
						cb.setChecked(false);
					}
				} else {
					rb.setVisibility(View.VISIBLE);
					if (mCheckMoim.containsKey(item.getId())) {
						rb.setChecked(true);
					} else {
						rb.setChecked(false);
					}
				}

				if (item.getPhotoid()>0) {
					// A positive photo id loads a blob, which is decoded to roughly 100x100. A
					// missing id or blob falls back to the placeholder drawable.
					byte[] blob = MoimDBAdapter.getInstance(this.getContext()).getPhoto(item.getPhotoid(), "9");
					if (blob != null) {
						Bitmap bmp = ImageUtils.SafeDecodeBitmapArray(blob, 100, 100);
						ivThumb.setImageBitmap(bmp);
					} else {
						ivThumb.setImageResource(R.drawable.photo);
					}

				} else {
					ivThumb.setImageResource(R.drawable.photo);

				}
				ivThumb.setSelectable(false);
				ivThumb.setVisibility(View.VISIBLE);
				
				if (mbSupportMultiCheck) {
					// The tag carries the item into onClick, which needs no position lookup.
					cb.setTag(item);
					cb.setOnClickListener(this);
				} else {
					rb.setTag(item);
					rb.setOnClickListener(this);
				}
				tvName.setTextColor(0xff000000);
				tvName.setText(item.getTitle());
			}
		}
		return view;
	}

	@Override
	public void onClick(View v) {
		// By the time onClick runs, the widget has already toggled itself, so isChecked() is the
		// new state.
		if (v instanceof CheckBox) {
			CheckBox cbox = (CheckBox) v;
			MoimInfo m = (MoimInfo) v.getTag();
			if (cbox.isChecked()) {
				if (!mCheckMoim.containsKey(m.getId())) {
					mCheckMoim.put(m.getId(), m);
				}
			} else {
				if (mCheckMoim.containsKey(m.getId())) {
					mCheckMoim.remove(m.getId());
				}
			}
		} else if (v instanceof RadioButton) {
			RadioButton rb = (RadioButton) v;
			MoimInfo m = (MoimInfo) v.getTag();
			boolean isChecked = rb.isChecked();

			// Tapping the radio of the entry already held changes nothing. Otherwise the table is
			// emptied so one entry remains. Example: with A held, tapping B clears A, stores B,
			// unchecks the previous button and refreshes.
			if (!mCheckMoim.containsKey(m.getId())) {
				mCheckMoim.clear();

				if (isChecked)
					mCheckMoim.put(m.getId(), m);

				if (_rbPrev != null && _rbPrev != rb)
					_rbPrev.setChecked(false);
				// Rebinding visible rows makes every radio button reload its state from the table.
				notifyDataSetChanged();

				_rbPrev = rb;
			}
		}

		// The caller's listener runs after the table update, so getCheckedItem() already reflects
		// this click.
		if (mCheckListener != null)
			mCheckListener.onClick(v);
	}

	/**
	 * Radio button from the last single-mode click that changed the selection; it is unchecked
	 * when another one is picked.
	 */
	private RadioButton _rbPrev = null;

}

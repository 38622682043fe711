/*
 * List adapter for picking share-target members, with a checkbox for several choices or a radio
 * button for one. The chosen members live in mChecked, which prevTargets seeds and onClick
 * changes. getView reads mChecked to set each row's button, so checks survive row recycling. After
 * each change the adapter redraws and then passes the click on to the optional listener given to
 * the constructor.
 */
package com.melrenia.nearbig.wifitag;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.TextView;

import com.melrenia.app.CheckImageView;
import com.melrenia.nearbig.R;
import com.melrenia.nearbig.data.BaseMember;
import com.melrenia.util.ImageUtils;

import java.util.ArrayList;
import java.util.LinkedHashMap;

/**
 * Members on the same Wi-Fi to pick as share targets. The row with uopk -1 stands for everyone on
 * the Wi-Fi. Checked members are kept by uopk, so a member counts once.
 */
public class WifiSelectTargetMemberAdapter extends ArrayAdapter<BaseMember> implements View.OnClickListener {
	private int mResource;
	private boolean mbSupportMultiCheck;
	private View.OnClickListener mCheckListener;
	/**
	 * Keeps insertion order, so getCheckedItem returns members in the order they were first
	 * picked; putting an existing uopk again keeps its place.
	 */
	private LinkedHashMap<Long, BaseMember> mChecked = new LinkedHashMap<Long, BaseMember>();

	public WifiSelectTargetMemberAdapter(Context context, int resource, ArrayList<BaseMember> objects, View.OnClickListener checkListener, boolean bSupportMultiCheck) {
		super(context, resource, objects);
		mResource = resource;
		mCheckListener = checkListener;
		mbSupportMultiCheck = bSupportMultiCheck;
	}

	/**
	 * Checks the targets chosen before.
	 */
	public void prevTargets(BaseMember[] prevTargets) {
		if (prevTargets != null) {
			// Adds to what is already checked rather than replacing it.
			for (BaseMember bm : prevTargets) mChecked.put(bm.getUOPK(), bm);
		}
	}

	public int getCheckedItemCount() {
		return mChecked.size();
	}

	public BaseMember[] getCheckedItem() {
		return mChecked.values().toArray(new BaseMember[mChecked.size()]);
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		if (view == null) {
			view = LayoutInflater.from(getContext()).inflate(mResource, null);
		}
		BaseMember item = getItem(position);
		boolean everyone = item.getUOPK() == -1;

		CheckImageView ivThumb = (CheckImageView) view.findViewById(R.id.thumbnail);
		ivThumb.setSelectable(false);
		ivThumb.setVisibility(View.VISIBLE);
		// The thumbnail is decoded from thumbData at 100 by 100 each time the row is drawn.
		if (!everyone && item.thumbData != null) ivThumb.setImageBitmap(ImageUtils.SafeDecodeBitmapArray(item.thumbData, 100, 100));
		else ivThumb.setImageResource(R.drawable.photo);

		((TextView) view.findViewById(R.id.mainText)).setText(everyone ? getContext().getString(R.string.lb_targetshare_all) : item.getName());
		((TextView) view.findViewById(R.id.subText)).setText(everyone ? "" : item.getProfileInfo(""));

		// Only the button for the current mode is shown and bound; the other is left as the layout
		// has it.
		CompoundButton check = (CompoundButton) view.findViewById(mbSupportMultiCheck ? R.id.CheckBox01 : R.id.radioButton01);
		check.setVisibility(View.VISIBLE);
		check.setChecked(mChecked.containsKey(item.getUOPK()));
		check.setTag(item);
		check.setOnClickListener(this);
		return view;
	}

	@Override
	public void onClick(View v) {
		BaseMember m = (BaseMember) v.getTag();
		// Read after the button has toggled itself, so this is the new state.
		boolean isChecked = ((CompoundButton) v).isChecked();
		// A single choice keeps only the last pick.
		if (v instanceof RadioButton) mChecked.clear();
		// For a radio button, the clear above followed by this put leaves exactly one member.
		if (isChecked) mChecked.put(m.getUOPK(), m);
		else mChecked.remove(m.getUOPK());
		// Redraws so the other rows' buttons drop a check that was cleared.
		notifyDataSetChanged();

		if (mCheckListener != null) mCheckListener.onClick(v);
	}
}

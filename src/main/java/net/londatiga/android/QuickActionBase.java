package net.londatiga.android;

import java.util.ArrayList;
import java.util.List;

/**
 * The items of a quick action menu and the listener told of the chosen one.
 */
public abstract class QuickActionBase {
	protected final List<ActionItem> mItems = new ArrayList<ActionItem>();
	private OnActionItemClickListener mListener;

	public void addActionItem(ActionItem item) {
		mItems.add(item);
	}

	public ActionItem getActionItem(int index) {
		return mItems.get(index);
	}

	public void setOnActionItemClickListener(OnActionItemClickListener listener) {
		mListener = listener;
	}

	/** Reports the item at pos as chosen. */
	protected void onItemChosen(int pos) {
		if (mListener != null) mListener.onItemClick(this, pos, mItems.get(pos).getActionId());
	}
}

/*
 * Small working replacement, written for this app, of the dynamic grid library's adapter (not
 * served by any registry): a list of items that a DynamicGridView in edit mode can reorder.
 */
package org.askerov.dynamicgrid;

import android.content.Context;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseDynamicGridAdapter extends BaseAdapter {
	private final Context mContext;
	private final ArrayList<Object> mItems = new ArrayList<Object>();

	public BaseDynamicGridAdapter(Context context, List<?> items, int columnCount) {
		mContext = context;
		mItems.addAll(items);
	}

	public Context getContext() {
		return mContext;
	}

	public int getCount() {
		return mItems.size();
	}

	public Object getItem(int position) {
		return mItems.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	/** The items themselves, in grid order. */
	public List<?> getItems() {
		return mItems;
	}

	/** Appends all items. */
	public void add(List<?> items) {
		mItems.addAll(items);
		notifyDataSetChanged();
	}

	public void remove(Object item) {
		mItems.remove(item);
		notifyDataSetChanged();
	}

	public void clear() {
		mItems.clear();
		notifyDataSetChanged();
	}

	/** Moves the item at from to position to, the items between shifting by one. */
	void reorderItems(int from, int to) {
		mItems.add(to, mItems.remove(from));
		notifyDataSetChanged();
	}
}

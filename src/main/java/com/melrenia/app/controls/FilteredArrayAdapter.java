package com.melrenia.app.controls;

import android.content.Context;
import android.widget.ArrayAdapter;
import android.widget.Filter;

import java.util.ArrayList;
import java.util.List;

/**
 * Array adapter whose filter keeps the items of the list it was built with for which keepObject
 * says yes. Filtering reads that list each time, so changes to it show at the next filter.
 */
public abstract class FilteredArrayAdapter<T> extends ArrayAdapter<T> {
	private final List<T> mOriginal;
	private Filter mFilter;

	public FilteredArrayAdapter(Context context, int resource, List<T> objects) {
		super(context, resource, new ArrayList<T>(objects));
		mOriginal = objects;
	}

	/** true: obj stays in the list while the filter text is mask. */
	protected abstract boolean keepObject(T obj, String mask);

	@Override
	public Filter getFilter() {
		if (mFilter == null) {
			mFilter = new Filter() {
				@Override
				protected FilterResults performFiltering(CharSequence constraint) {
					String mask = constraint == null ? "" : constraint.toString();
					List<T> all;
					synchronized (mOriginal) {
						all = new ArrayList<T>(mOriginal);
					}
					List<T> kept = new ArrayList<T>();
					for (T obj : all) {
						if (keepObject(obj, mask)) kept.add(obj);
					}
					FilterResults results = new FilterResults();
					results.values = kept;
					results.count = kept.size();
					return results;
				}

				@SuppressWarnings("unchecked")
				@Override
				protected void publishResults(CharSequence constraint, FilterResults results) {
					setNotifyOnChange(false);
					clear();
					addAll((List<T>) results.values);
					notifyDataSetChanged();
				}
			};
		}
		return mFilter;
	}
}

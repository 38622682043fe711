/*
 * Lets Caldroid build each day cell, then sets or clears a small oval drawable under its text
 * depending on whether hasData finds that cell's date in the extraData list.
 */
package com.melrenia.app.caldroid;

import android.content.Context;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.roomorama.caldroid.CaldroidGridAdapter;

import java.util.List;
import java.util.Map;

import hirondelle.date4j.DateTime;

/**
 * Caldroid's month grid, with a dot under each day listed in extraData "_HAS_DATA_DATES" (the days
 * that have schedules or birthdays).
 */
public class EzCaldroidGridAdapter extends CaldroidGridAdapter {

	public EzCaldroidGridAdapter(Context context, int month, int year,
			Map<String, Object> caldroidData, Map<String, Object> extraData) {
		super(context, month, year, caldroidData, extraData);
	}

	private boolean hasData(DateTime day) {
		Object dates = extraData.get("_HAS_DATA_DATES");
		// A missing or non-list value marks no day; entries that are not DateTime are skipped.
		if (!(dates instanceof List)) return false;
		for (Object d : (List<?>) dates) {
			if (d instanceof DateTime && day.isSameDayAs((DateTime) d)) return true;
		}
		return false;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View cell = super.getView(position, convertView, parent);
		if (cell instanceof TextView) {
			// A null dot clears any dot left on a recycled convertView.
			ShapeDrawable dot = null;
			if (hasData(datetimeList.get(position))) {
				// Five density-independent pixels, e.g. 10 px at density 2.
				int size = (int) (5 * context.getResources().getDisplayMetrics().density);
				dot = new ShapeDrawable(new OvalShape());
				dot.getPaint().setColor(0xff3b5b88);
				dot.setIntrinsicWidth(size);
				dot.setIntrinsicHeight(size);
			}
			((TextView) cell).setCompoundDrawablesWithIntrinsicBounds(null, null, null, dot);
		}
		return cell;
	}
}

/*
 * Extends the Caldroid calendar fragment so each month grid is built by EzCaldroidGridAdapter and
 * date backgrounds can be given as resource ids. A resource set before an activity is attached is
 * queued in a map and turned into a drawable in onAttach. Once attached, the resource is resolved
 * at once.
 */
package com.melrenia.app.caldroid;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import android.app.Activity;

import com.roomorama.caldroid.CaldroidFragment;
import com.roomorama.caldroid.CaldroidGridAdapter;

public class EzCaldroidFragment extends CaldroidFragment {
	// Background resources set before the fragment is attached, applied in onAttach.
	private final Map<Date, Integer> pendingBackgroundRes = new HashMap<Date, Integer>();

	public CaldroidGridAdapter getNewDatesGridAdapter(int month, int year) {
		return new EzCaldroidGridAdapter(getActivity(), month, year,
					getCaldroidData(), extraData);
	}

	/**
	 * Colours a date's cell with a colour or drawable resource.
	 */
	public void setBackgroundResourceForDate(int backgroundRes, Date date) {
		// getActivity() is null before attach, so no Resources exist yet; a later call for the
		// same date replaces the queued id.
		if (getActivity() == null)
			pendingBackgroundRes.put(date, backgroundRes);
		else
			setBackgroundDrawableForDate(getActivity().getResources().getDrawable(backgroundRes), date);
	}

	public void clearBackgroundResourceForDate(Date date) {
		// Dropping the queued entry too keeps a cleared date from being coloured again at the next
		// attach.
		pendingBackgroundRes.remove(date);
		clearBackgroundDrawableForDate(date);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		for (Map.Entry<Date, Integer> e : pendingBackgroundRes.entrySet())
			setBackgroundDrawableForDate(activity.getResources().getDrawable(e.getValue()), e.getKey());
		pendingBackgroundRes.clear();
	}
}

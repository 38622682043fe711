package com.melrenia.app.caldroid;

import com.roomorama.caldroid.CaldroidFragment;
import com.roomorama.caldroid.CaldroidGridAdapter;

public class EzCaldroidFragment extends CaldroidFragment {
	/**
	 * Each month grid gets an EzCaldroidGridAdapter fed the shared caldroid data and extraData.
	 */
	public CaldroidGridAdapter getNewDatesGridAdapter(int month, int year) {
		return new EzCaldroidGridAdapter(getActivity(), month, year,
					getCaldroidData(), extraData);
	}
}

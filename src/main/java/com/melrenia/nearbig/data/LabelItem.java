package com.melrenia.nearbig.data;

/** A date label (yyyy-MM-dd) between the schedule list's items. */
public class LabelItem {
	public String title;

	public LabelItem(String title) {
		this.title = title;
	}
}

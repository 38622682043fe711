/*
 * Pairs a title with a link and a showLink flag, and parcels all three, storing the flag as an
 * int, 1 or 0.
 */
package com.melrenia.nearbig.data;

import android.os.Parcel;
import android.os.Parcelable;

public class MoreItem implements Parcelable {
	public String title;
	public String link;
	/**
	 * The constructor does not set this flag; it stays false unless a caller assigns it directly.
	 */
	public boolean showLink = false;
	
	public MoreItem(String title, String link) {
		this.title = title;
		this.link = link;
	}
	
	public MoreItem(Parcel source) {
		readFromParcel(source);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(title);
		dest.writeString(link);
		dest.writeInt( (showLink ? 1 : 0) );
	}
	
	public static final Parcelable.Creator<MoreItem> CREATOR = new Parcelable.Creator<MoreItem>() {
		public MoreItem createFromParcel(Parcel in) { return new MoreItem(in); }
		public MoreItem[] newArray(int size) { return new MoreItem[size]; }
	};
	
	private void readFromParcel(Parcel source) {
		title = source.readString();
		link = source.readString();
		// Only 1 reads back as true; any other int gives false.
		showLink = (source.readInt() == 1);
	}
}

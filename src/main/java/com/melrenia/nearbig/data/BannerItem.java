/*
 * Holds a banner's id, title, link and two photo ids, and loads each photo lazily from the local
 * database the first time it is asked for. The decoded bitmaps are cached in fields, so later
 * calls return the same object without another database read.
 */
package com.melrenia.nearbig.data;

import android.content.Context;
import android.graphics.Bitmap;

import com.melrenia.nearbig.db.MoimDBAdapter;
import com.melrenia.util.ImageUtils;

public class BannerItem {
	
	protected long _id;
	protected String _title;
	protected String _link;
	protected long _photoid_w = 0;
	protected Bitmap bmpPhoto_w = null;
	protected long _photoid_h = 0;
	protected Bitmap bmpPhoto_h = null;
	
	public BannerItem(long id, String title, String link, long photoid_w, long photoid_h)
	{
		_id = -1;
		_link = null;
		_id = id;
		_link = link;
		_title = title;
		_photoid_w = photoid_w;
		_photoid_h = photoid_h;
	}
	
	public long getId() { return _id; }
	public String getLink() { return _link; }
	public String getTitle() { return _title; }
	
	public Bitmap getPhotoBitmap_w(Context _context) {
		// Loads only for a positive id and an empty cache; when getPhoto returns null nothing is
		// cached, and the next call queries again.
		if (bmpPhoto_w == null && _photoid_w > 0) {
			byte[] blob = MoimDBAdapter.getInstance(_context).getPhoto(_photoid_w, "9");
			if (blob != null) {
				bmpPhoto_w = ImageUtils.SafeDecodeBitmapArray(blob, 600, 60);
	        }
		}
		return bmpPhoto_w;
	}
	
	public Bitmap getPhotoBitmap_h(Context _context) {
		if (bmpPhoto_h == null && _photoid_h > 0) {
			byte[] blob = MoimDBAdapter.getInstance(_context).getPhoto(_photoid_h, "9");
			if (blob != null) {
				bmpPhoto_h = ImageUtils.SafeDecodeBitmapArray(blob, 400, 80);
	        }
		}
		return bmpPhoto_h;
	}
	
	public void setId(long id) {
		_id = id;
	}
	
	public void setPhotoid_w(long pid) {
		_photoid_w = pid;
	}
	public long getPhotoid_w() {
		return _photoid_w;
	}
	
	public void setPhotoid_h(long pid) {
		_photoid_h = pid;
	}
	public long getPhotoid_h() {
		return _photoid_h;
	}
}

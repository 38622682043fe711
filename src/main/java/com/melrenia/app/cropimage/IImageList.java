/*
 * Contract for a parcelable image list that is opened with a ContentResolver, queried by index or
 * Uri, edited by removing images and closed when done. getBucketIds returns a string-to-string
 * map.
 */
package com.melrenia.app.cropimage;

import android.content.ContentResolver;
import android.net.Uri;
import android.os.Parcelable;

import java.io.IOException;
import java.util.HashMap;

public interface IImageList extends Parcelable {
    public boolean isEmpty();
    public void open(ContentResolver resolver);
    public void close();
    public int getCount();
    public IImage getImageForUri(Uri uri);
    public int getImageIndex(IImage image);
    public boolean removeImage(IImage item);
    public boolean removeImageAt(int i);
    public IImage getImageAt(int i);
    public HashMap<String, String> getBucketIds();
    public void checkThumbnail(int index) throws IOException;
	public void deactivate();
}

/*
 * Callback that puts a downloaded bitmap into a given image view.
 */
package com.melrenia.nearbig;

import android.graphics.Bitmap;
import android.widget.ImageView;

public interface ImageDownloaderSetter {
    void setImage(ImageView view, Bitmap bitmap);
}

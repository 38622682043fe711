/*
 * Shows one local image file full screen in a zoomable ViewTouchImage, loaded with Glide, with a
 * button that dismisses it. The file is set through newInstance or setImage. Its absolute path is
 * written to the saved state and read back in onCreate, so the image survives recreation. onStart
 * stretches the dialog window to fill the screen.
 */
package com.melrenia.nearbig.gallery;

import android.app.Dialog;
import android.app.DialogFragment;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.BitmapImageViewTarget;
import com.melrenia.app.ViewTouchImage;
import com.melrenia.nearbig.R;

import java.io.File;

public class ImageViewDialog extends DialogFragment {

    private ViewTouchImage vtImage;

    private File imageFile = null;

    private static final String STATE_IMAGE_FILE = "imageFile";

    public ImageViewDialog() {
        // required empty constructor
    }

    /**
     * The file goes straight into a field rather than an arguments bundle, so after recreation
     * only the saved-state path in onCreate brings it back.
     */
    public static ImageViewDialog newInstance( File file ) {
        ImageViewDialog ivd = new ImageViewDialog();
        ivd.setImage(file);
        return ivd;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NORMAL, com.melrenia.nearbig.R.style.FULLSCREEN_DIALOG);
        // A file already set through setImage takes priority over the saved path.
        if (savedInstanceState != null && imageFile == null) {
            String path = savedInstanceState.getString(STATE_IMAGE_FILE);
            if (path != null) {
                imageFile = new File(path);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (imageFile != null) {
            outState.putString(STATE_IMAGE_FILE, imageFile.getAbsolutePath());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View mView = inflater.inflate(R.layout.gallery_viewdialog, container, false);

        vtImage = (ViewTouchImage)mView.findViewById( R.id.vtImage );

        Button btnClose = (Button)mView.findViewById( R.id.btnClose );
        btnClose.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        // DiskCacheStrategy.NONE keeps the bitmap out of Glide's disk cache, so the file is
        // decoded again on each load; if loading fails, image_error is shown instead.
        Glide.with( getActivity() )
                .load( imageFile )
                .asBitmap()
                .error(R.drawable.image_error)
                .diskCacheStrategy( DiskCacheStrategy.NONE )
                .into(new BitmapImageViewTarget(vtImage) {
                    @Override
                    public void onResourceReady(Bitmap bitmap, GlideAnimation anim) {
                        super.onResourceReady(bitmap, anim);
                    }
                });

        return mView;
    }

    public void setImage(File file) {

        imageFile = file;
    }

    @Override
    public void onStart() {

        super.onStart();
        // getDialog() returns null when the fragment is shown embedded rather than as a dialog.
        // The window exists by onStart, so MATCH_PARENT on both sides takes effect here.
        Dialog d = getDialog();
        if (d != null) {
            int width = ViewGroup.LayoutParams.MATCH_PARENT;
            int heigth = ViewGroup.LayoutParams.MATCH_PARENT;
            d.getWindow().setLayout(width, heigth);
        }
    }
}

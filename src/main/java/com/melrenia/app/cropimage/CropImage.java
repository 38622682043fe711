/*
 * Lets the user pick a rectangle of a picture file and saves that part. onCreate decodes the file
 * into mBitmap, which CropView and save share. CropView draws the bitmap fitted to its size and
 * keeps mCrop, the frame in image pixels, which touches change through moveBy or resizeTo. The
 * Save button hands mCrop to save, which cuts the image, maybe scales it and writes it; either
 * button then sets the result and finishes. mScale, mLeft and mTop, set in onSizeChanged, convert
 * between view and image pixels.
 */
package com.melrenia.app.cropimage;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.melrenia.nearbig.R;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Crops the image at "image-path" and writes the part kept, as JPEG, to "save-path", then
 * finishes with RESULT_OK (RESULT_CANCELED on cancel or when the image can't be read or written).
 * The crop frame keeps the ratio "aspectX":"aspectY" when both are given; it moves by dragging
 * inside and resizes by dragging a corner. With "scale" the result is scaled to
 * "outputX" x "outputY", and made larger only with "scaleUpIfNeeded".
 */
public class CropImage extends Activity {
	private Bitmap mBitmap;
	private CropView mCropView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle extras = getIntent().getExtras();
		// Missing extras or a missing path are handled like an unreadable image.
		String path = extras == null ? null : extras.getString("image-path");
		mBitmap = path == null ? null : decode(path);
		if (mBitmap == null) {
			setResult(RESULT_CANCELED);
			finish();
			return;
		}
		// extras is non-null here because path came from it; a missing aspect extra reads as 0,
		// which CropView takes as any ratio.
		mCropView = new CropView(this, extras.getInt("aspectX"), extras.getInt("aspectY"));

		LinearLayout buttons = new LinearLayout(this);
		Button cancel = new Button(this);
		cancel.setText(R.string.lb_cancel);
		cancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				setResult(RESULT_CANCELED);
				finish();
			}
		});
		Button save = new Button(this);
		save.setText(R.string.lb_save);
		save.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				setResult(save() ? RESULT_OK : RESULT_CANCELED);
				finish();
			}
		});
		buttons.addView(cancel, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
		buttons.addView(save, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));

		LinearLayout root = new LinearLayout(this);
		root.setOrientation(LinearLayout.VERTICAL);
		root.setBackgroundColor(Color.BLACK);
		root.addView(mCropView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
		root.addView(buttons);
		setContentView(root);
	}

	/** The image, shrunk by powers of two to at most twice the screen's larger side. */
	private Bitmap decode(String path) {
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, opts);
		// The first pass reads only the size; a non-positive size means the file could not be
		// decoded.
		if (opts.outWidth <= 0 || opts.outHeight <= 0) return null;
		int max = 2 * Math.max(getResources().getDisplayMetrics().widthPixels, getResources().getDisplayMetrics().heightPixels);
		// Example: a 4000 px wide image on a 1080x1920 screen has max 3840; 4000 > 3840, so the
		// size doubles to 2, giving 2000 px.
		opts.inSampleSize = 1;
		while (Math.max(opts.outWidth, opts.outHeight) / opts.inSampleSize > max) opts.inSampleSize *= 2;
		opts.inJustDecodeBounds = false;
		return BitmapFactory.decodeFile(path, opts);
	}

	private boolean save() {
		Bundle extras = getIntent().getExtras();
		String savePath = extras.getString("save-path");
		if (savePath == null) return false;
		RectF r = mCropView.mCrop;
		// Kept at least 1 px because createBitmap rejects a zero width or height.
		int w = Math.max(1, Math.round(r.width())), h = Math.max(1, Math.round(r.height()));
		// Width and height are cut to what lies right of and below the rounded corner, so rounding
		// up cannot run past the bitmap.
		Bitmap out = Bitmap.createBitmap(mBitmap, Math.round(r.left), Math.round(r.top),
				Math.min(w, mBitmap.getWidth() - Math.round(r.left)), Math.min(h, mBitmap.getHeight() - Math.round(r.top)));
		int outX = extras.getInt("outputX"), outY = extras.getInt("outputY");
		// Without scaleUpIfNeeded both targets must fit in the cut: a 300x200 cut with output
		// 400x400 stays 300x200.
		if (extras.getBoolean("scale") && outX > 0 && outY > 0
				&& (extras.getBoolean("scaleUpIfNeeded") || (outX <= out.getWidth() && outY <= out.getHeight()))) {
			out = Bitmap.createScaledBitmap(out, outX, outY, true);
		}
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(savePath);
			return out.compress(Bitmap.CompressFormat.JPEG, 90, fos);
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		} finally {
			if (fos != null) try { fos.close(); } catch (IOException e) { }
		}
	}

	/** Shows the image fitted in the view, dims what lies outside the crop frame. */
	private class CropView extends View {
		/** The crop frame in image pixels. */
		final RectF mCrop;
		private final float mAspect;
		private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		private float mScale = 1, mLeft, mTop, mLastX, mLastY;
		/**
		 * 0 top-left, 1 top-right, 2 bottom-left, 3 bottom-right; -1 drags the whole frame.
		 */
		private int mCorner = -1;

		CropView(Context context, int aspectX, int aspectY) {
			super(context);
			mAspect = aspectX > 0 && aspectY > 0 ? (float) aspectX / aspectY : 0;
			float bw = mBitmap.getWidth(), bh = mBitmap.getHeight();
			// Example: a 1000x500 image with 1:1 starts at 800x400, and since 2 > 1 the width
			// becomes 400.
			float w = bw * 0.8f, h = bh * 0.8f;
			if (mAspect > 0) {
				if (w / h > mAspect) w = h * mAspect;
				else h = w / mAspect;
			}
			mCrop = new RectF((bw - w) / 2, (bh - h) / 2, (bw + w) / 2, (bh + h) / 2);
		}

		@Override
		protected void onSizeChanged(int w, int h, int oldw, int oldh) {
			// The smaller factor fits the whole image; the leftover space is split into equal
			// margins.
			mScale = Math.min((float) w / mBitmap.getWidth(), (float) h / mBitmap.getHeight());
			mLeft = (w - mBitmap.getWidth() * mScale) / 2;
			mTop = (h - mBitmap.getHeight() * mScale) / 2;
		}

		@Override
		protected void onDraw(Canvas canvas) {
			canvas.save();
			canvas.translate(mLeft, mTop);
			canvas.scale(mScale, mScale);
			canvas.drawBitmap(mBitmap, 0, 0, null);
			canvas.restore();
			RectF v = new RectF(mLeft + mCrop.left * mScale, mTop + mCrop.top * mScale,
					mLeft + mCrop.right * mScale, mTop + mCrop.bottom * mScale);
			mPaint.setStyle(Paint.Style.FILL);
			mPaint.setColor(0x99000000);
			// The strips above and below span the full width and the side strips only the frame's
			// height, so none overlap.
			canvas.drawRect(0, 0, getWidth(), v.top, mPaint);
			canvas.drawRect(0, v.bottom, getWidth(), getHeight(), mPaint);
			canvas.drawRect(0, v.top, v.left, v.bottom, mPaint);
			canvas.drawRect(v.right, v.top, getWidth(), v.bottom, mPaint);
			mPaint.setStyle(Paint.Style.STROKE);
			mPaint.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
			mPaint.setColor(Color.WHITE);
			canvas.drawRect(v, mPaint);
		}

		@Override
		public boolean onTouchEvent(MotionEvent e) {
			float x = (e.getX() - mLeft) / mScale, y = (e.getY() - mTop) / mScale;
			switch (e.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				// This is 24 dp in image pixels; the loop keeps the last corner in range, so on a
				// small frame a later corner wins.
				float slop = 24 * getResources().getDisplayMetrics().density / mScale;
				float[] cx = { mCrop.left, mCrop.right, mCrop.left, mCrop.right };
				float[] cy = { mCrop.top, mCrop.top, mCrop.bottom, mCrop.bottom };
				mCorner = -1;
				for (int i = 0; i < 4; i++) {
					if (Math.abs(x - cx[i]) < slop && Math.abs(y - cy[i]) < slop) mCorner = i;
				}
				mLastX = x;
				mLastY = y;
				return true;
			case MotionEvent.ACTION_MOVE:
				if (mCorner < 0) moveBy(x - mLastX, y - mLastY);
				else resizeTo(x, y);
				mLastX = x;
				mLastY = y;
				invalidate();
				return true;
			}
			return true;
		}

		private void moveBy(float dx, float dy) {
			// Clamps the shift so the frame stays in the bitmap; at one edge it can still slide
			// along the other axis.
			dx = Math.max(-mCrop.left, Math.min(dx, mBitmap.getWidth() - mCrop.right));
			dy = Math.max(-mCrop.top, Math.min(dy, mBitmap.getHeight() - mCrop.bottom));
			mCrop.offset(dx, dy);
		}

		/** Moves the held corner to x, y; the opposite corner stays. */
		private void resizeTo(float x, float y) {
			// The anchor is the opposite corner: even corners are left ones, and corners below 2
			// are top ones.
			float ax = (mCorner % 2 == 0) ? mCrop.right : mCrop.left;
			float ay = (mCorner < 2) ? mCrop.bottom : mCrop.top;
			x = Math.max(0, Math.min(x, mBitmap.getWidth()));
			y = Math.max(0, Math.min(y, mBitmap.getHeight()));
			// Distances are absolute and at least 16 image px, so dragging past the anchor keeps
			// the frame on its side.
			float w = Math.max(Math.abs(x - ax), 16), h = Math.max(Math.abs(y - ay), 16);
			if (mAspect > 0) {
				if (w / h > mAspect) w = h * mAspect;
				else h = w / mAspect;
			}
			float left = (mCorner % 2 == 0) ? ax - w : ax, top = (mCorner < 2) ? ay - h : ay;
			// A frame that the 16 px minimum pushes past the bitmap edge is dropped, and the frame
			// keeps its last shape.
			if (left < 0 || top < 0 || left + w > mBitmap.getWidth() || top + h > mBitmap.getHeight()) return;
			mCrop.set(left, top, left + w, top + h);
		}
	}
}

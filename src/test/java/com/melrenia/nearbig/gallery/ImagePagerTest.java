/*
 * Writes cached PNGs for two of a post's three attachments and opens the board image pager at item
 * position 1. The pager shows two pages, so the attachment with id 13, built with other arguments,
 * gets no page, and position 1 is the image with id 12. This is why the title reads 2/2. The test
 * then waits for Glide to swap the small placeholder for the full image, and saves that image.
 */
package com.melrenia.nearbig.gallery;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.handmark.pulltorefresh.extras.viewpager.PullToRefreshViewPager;
import com.melrenia.nearbig.R;
import com.melrenia.nearbig.conf.NMConfiguration;
import com.melrenia.nearbig.data.BIAttachFile;
import com.melrenia.nearbig.data.BoardItem;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A post's images in their pager, as the board list opens it on a tap of the second image. */
@RunWith(RobolectricTestRunner.class)
public class ImagePagerTest {

	@Test
	public void postImagesArePagedLoadedThroughGlideAndSaved() throws Exception {
		NMConfiguration conf = NMConfiguration.getInstance(RuntimeEnvironment.getApplication());
		BoardItem post = new BoardItem(0, "trip");
		post.bno = 7;
		post.biAttachFiles = new BIAttachFile[] { new BIAttachFile(post, 11, 1, 1, 4, 3, null),
				new BIAttachFile(post, 13, 4, 0, 0, 0, null), new BIAttachFile(post, 12, 1, 1, 4, 3, null) };
		// The files are named "bi_" plus the attachment id in the temp path, which is where the
		// pager finds the downloaded images.
		for (long id : new long[] { 11, 12 }) // as the board's downloads left them
			try (FileOutputStream out = new FileOutputStream(new File(conf.getNearFileTmpPath(), "bi_" + id))) {
				Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
			}

		ImageViewPager4BD pager = Robolectric.buildActivity(ImageViewPager4BD.class,
				new Intent().putExtra("_itemPos", 1).putExtra("_boardItem", post)).setup().visible().get();
		assertEquals("2/2", ((TextView) pager.findViewById(R.id.tvTitle)).getText().toString());
		ViewPager vp = ((PullToRefreshViewPager) pager.findViewById(R.id.pull_refresh_viewpager)).getRefreshableView();
		assertEquals(2, vp.getAdapter().getCount());
		assertEquals(1, vp.getCurrentItem());

		// The 4x3 placeholder from the cache gives way to the 40x30 image that Glide loads.
		View page = null;
		// The ViewPager's children are not kept in page order, so the page is found by the
		// attachment stored in its tag.
		for (int i = 0; i < vp.getChildCount(); i++)
			if (((BIAttachFile) vp.getChildAt(i).getTag()).fileId == 12)
				page = vp.getChildAt(i);
		ImageView image = (ImageView) page.findViewById(R.id.ivImagePhoto);
		// Polls up to 500 times with a 10 ms sleep, about five seconds, idling the main looper
		// each time so Glide's callback can set the 40-pixel-wide bitmap.
		for (int i = 0; i < 500 && width(image) != 40; i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(40, width(image));

		pager.findViewById(R.id.btnSave).performClick();
		// Saving copies the image into the SF folder under a name beginning with bi_12; exactly
		// one such file must exist.
		assertEquals(1, new File(conf.getNearFileSFDirPath()).list((dir, name) -> name.startsWith("bi_12")).length);
	}

	/**
	 * Gives the width of the bitmap shown, or -1 while the view holds no BitmapDrawable, so the
	 * wait loop keeps going until the real image arrives.
	 */
	private static int width(ImageView view) {
		Drawable d = view.getDrawable();
		return d instanceof BitmapDrawable ? ((BitmapDrawable) d).getBitmap().getWidth() : -1;
	}
}

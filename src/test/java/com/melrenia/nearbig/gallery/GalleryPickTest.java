package com.melrenia.nearbig.gallery;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.GridView;
import android.widget.ListView;

import com.melrenia.nearbig.R;
import com.melrenia.nearbig.StartTest;
import com.melrenia.nearbig.protocol.AttachFileRequest;
import com.melrenia.nearbig.protocol.BoardProtocolHelper;
import com.melrenia.nearbig.wifitag.SharedWifiTest;

import java.io.ByteArrayOutputStream;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Picking photos as the board's "attach photos" does (EzImagePicker over the phone's gallery), and a server's image as the profile does. */
@RunWith(RobolectricTestRunner.class)
public class GalleryPickTest {
	static File[] photos;

	/** The phone's media store, holding the test's photos. */
	public static class Media extends ContentProvider {
		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			MatrixCursor c = new MatrixCursor(projection);
			for (int i = 0; uri.equals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI) && i < photos.length; i++)
				c.newRow().add(MediaStore.Images.Media.DATA, photos[i].getPath()).add(MediaStore.Images.Media._ID, i + 1)
						.add(MediaStore.Images.Media.SIZE, photos[i].length())
						.add(MediaStore.Images.Media.DATE_MODIFIED, photos[i].lastModified() / 1000);
			return c;
		}

		public boolean onCreate() { return true; }
		public String getType(Uri uri) { return null; }
		public Uri insert(Uri uri, ContentValues values) { return null; }
		public int delete(Uri uri, String s, String[] a) { return 0; }
		public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
	}

	@Test
	public void galleryPhotosAndAServerImageAreHandedBack() throws Exception {
		StartTest.restart();
		File dir = new File(RuntimeEnvironment.getApplication().getFilesDir(), "DCIM");
		dir.mkdirs();
		photos = new File[] { new File(dir, "a.jpg"), new File(dir, "b.jpg") };
		for (File f : photos)
			Files.write(f.toPath(), new byte[] { 1 });
		Robolectric.setupContentProvider(Media.class, "media");

		EzImagePicker picker = Robolectric.buildActivity(EzImagePicker.class,
				new Intent(Action.ACTION_MULTIPLE_PICK).putExtra("ezgallery.set.maxitems", 9)).setup().get();
		Intent toGallery = shadowOf(picker).getNextStartedActivity();
		EzGalleryPicker gallery = Robolectric.buildActivity(EzGalleryPicker.class, toGallery).setup().visible().get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));

		ListView list = (ListView) gallery.findViewById(R.id.listview);
		assertEquals(2, list.getAdapter().getCount()); // the day's header and one row of photos
		list.getAdapter().getView(0, null, list).findViewById(R.id.header_check).performClick();
		gallery.findViewById(R.id.ctbar_btnright).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(gallery).getResultCode());

		shadowOf(picker).receiveResult(toGallery, Activity.RESULT_OK, shadowOf(gallery).getResultIntent());
		picker.findViewById(R.id.ctbar_btnright).performClick();
		String[] paths = shadowOf(picker).getResultIntent().getStringArrayExtra("ezgallery.return.paths");
		assertEquals(new HashSet<>(Arrays.asList(photos[0].getPath(), photos[1].getPath())), new HashSet<>(Arrays.asList(paths)));

		// the server offers the images of the posts one can see: a post's photo is picked and its address handed back
		StartTest.register("01055550081", "Picker");
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
		AttachFileRequest up = new AttachFileRequest(picker, false, "REPLACE_WITH_KEY");
		up.setUploadFile4Board(0, 1, "sea.png".getBytes(), png.size(), 0, png.size(), png.toByteArray(), 40, 30, 0, null, 0);
		up.doWork(false);
		BoardProtocolHelper.add("Sea", "Sea", "0", "", "", "", up.getFileNo() + ";0%", "0", "0", "", "", "", "", "0", "", "N", "0", "", false);
		EzImagePickerNet net = Robolectric.buildActivity(EzImagePickerNet.class).setup().get();
		GridView grid = (GridView) net.findViewById(R.id.gridGallery);
		SharedWifiTest.await(() -> grid.getAdapter().getCount() == 1);
		grid.performItemClick(null, 0, 0);
		net.findViewById(R.id.ctbar_btnright).performClick();
		String url = shadowOf(net).getResultIntent().getStringExtra("ezgallery.return.paths");
		assertArrayEquals(png.toByteArray(), new URL(url).openStream().readAllBytes());
	}
}

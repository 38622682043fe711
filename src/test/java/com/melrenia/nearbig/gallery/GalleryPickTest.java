/*
 * Registers a fresh user and writes one-byte photo files into the DCIM folder. It then walks the
 * menus to the image picker and drives the gallery screens by hand. Robolectric only records the
 * intents an activity starts, so each next screen is built from the recorded intent, and its
 * result is handed back through receiveResult. The first test checks that gallery paths and a
 * server image's address come back. The second test checks that picking a whole day after some
 * single photos does not count those photos twice.
 */
package com.melrenia.nearbig.gallery;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Environment;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;

import com.melrenia.nearbig.NeMoimActivity;
import com.melrenia.nearbig.R;
import com.melrenia.nearbig.StartTest;
import com.melrenia.nearbig.protocol.AttachFileRequest;
import com.melrenia.nearbig.protocol.BoardProtocolHelper;
import com.melrenia.nearbig.setting.SettingAskService;
import com.melrenia.nearbig.setting.SettingMainActivity;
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

/** Picking the phone's photos (EzImagePicker over its media store) to attach them, and a server's image as the profile does. */
@RunWith(RobolectricTestRunner.class)
public class GalleryPickTest {
	/** The menu's settings: "Ask the service", attach photos. */
	private static EzImagePicker askServicePicker(NeMoimActivity main) throws Exception {
		// Each StartTest.next call takes the activity that the previous click started, so the
		// clicks must follow the screens in order: slide menu, settings entry, the ask item, then
		// the image button, whose picker is returned.
		main.findViewById(R.id.main_slidemenu).performClick();
		main.findViewById(R.id.ll_setting).performClick();
		Activity settings = StartTest.next(main, SettingMainActivity.class);
		settings.findViewById(R.id.tvSetAsk).performClick();
		Activity ask = StartTest.next(settings, SettingAskService.class);
		ask.findViewById(R.id.btnImage).performClick();
		return StartTest.next(ask, EzImagePicker.class);
	}

	@Test
	public void galleryPhotosAndAServerImageAreHandedBack() throws Exception {
		StartTest.restart();
		NeMoimActivity main = StartTest.register("01055550081", "Picker");
		File dir = new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_DCIM); // the phone's camera pictures
		// mkdirs makes sure the folder exists before the files are written; Files.write would fail
		// on a missing parent.
		dir.mkdirs();
		File[] photos = { new File(dir, "a.jpg"), new File(dir, "b.jpg") };
		// Both files are written now, on the same day and in the same folder, so the gallery
		// groups them under a single day header with one row.
		for (File f : photos)
			Files.write(f.toPath(), new byte[] { 1 });

		EzImagePicker picker = askServicePicker(main);
		// The picker's request to open the gallery is only recorded, so the gallery activity is
		// built from that same intent on the next line.
		Intent toGallery = shadowOf(picker).getNextStartedActivity();
		EzGalleryPicker gallery = Robolectric.buildActivity(EzGalleryPicker.class, toGallery).setup().visible().get();
		// Runs the main looper for 200 ms so the gallery's list is filled before its adapter is
		// read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));

		ListView list = (ListView) gallery.findViewById(R.id.listview);
		assertEquals(2, list.getAdapter().getCount()); // the day's header and one row of photos
		// Checking the day header selects every photo of that day, here both files.
		list.getAdapter().getView(0, null, list).findViewById(R.id.header_check).performClick();
		gallery.findViewById(R.id.ctbar_btnright).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(gallery).getResultCode());

		// Delivers the gallery's result to the picker as onActivityResult would, keyed by the
		// intent the picker started.
		shadowOf(picker).receiveResult(toGallery, Activity.RESULT_OK, shadowOf(gallery).getResultIntent());
		picker.findViewById(R.id.ctbar_btnright).performClick();
		String[] paths = shadowOf(picker).getResultIntent().getStringArrayExtra("ezgallery.return.paths");
		// The paths are compared as sets, so the order the picker returns them in does not matter.
		assertEquals(new HashSet<>(Arrays.asList(photos[0].getPath(), photos[1].getPath())), new HashSet<>(Arrays.asList(paths)));

		// the server offers the images of the posts one can see: a post's photo is picked and its address handed back
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		// The compressed bytes of a 40x30 PNG are both uploaded and later compared with what the
		// returned address serves.
		Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
		AttachFileRequest up = new AttachFileRequest(picker, false, "REPLACE_WITH_KEY");
		up.setUploadFile4Board(0, 1, "sea.png".getBytes(), png.size(), 0, png.size(), png.toByteArray(), 40, 30, 0, null, 0);
		// doWork(false) completes the upload before getFileNo is read on the next line.
		up.doWork(false);
		// Adds a post whose attachment field names the uploaded file number, which gives the
		// server exactly one image to offer.
		BoardProtocolHelper.add("Sea", "Sea", "0", "", "", "", up.getFileNo() + ";0%", "0", "0", "", "", "", "", "0", "", "N", "0", "", false);
		EzImagePickerNet net = Robolectric.buildActivity(EzImagePickerNet.class).setup().get();
		GridView grid = (GridView) net.findViewById(R.id.gridGallery);
		// The grid fills in the background, so the test polls until it holds that single image.
		SharedWifiTest.await(() -> grid.getAdapter().getCount() == 1);
		grid.performItemClick(null, 0, 0);
		net.findViewById(R.id.ctbar_btnright).performClick();
		String url = shadowOf(net).getResultIntent().getStringExtra("ezgallery.return.paths");
		// Reading the returned address yields the uploaded bytes, which shows the string handed
		// back is a working link to the stored image.
		assertArrayEquals(png.toByteArray(), new URL(url).openStream().readAllBytes());
	}

	@Test
	public void selectingTheWholeDayCountsPhotosAlreadyPickedOnce() throws Exception {
		StartTest.restart();
		NeMoimActivity main = StartTest.register("01055550082", "Picker");
		File dir = new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_DCIM);
		dir.mkdirs();
		for (String name : new String[] { "c.jpg", "d.jpg", "e.jpg", "f.jpg" })
			Files.write(new File(dir, name).toPath(), new byte[] { 1 });

		EzImagePicker picker = askServicePicker(main); // "Ask the service" takes up to 5 photos
		EzGalleryPicker gallery = Robolectric.buildActivity(EzGalleryPicker.class, shadowOf(picker).getNextStartedActivity()).setup().visible().get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));

		// two of the day's four photos are picked one by one, then the whole day: four photos in all
		ListView list = (ListView) gallery.findViewById(R.id.listview);
		// Adapter position 0 is the day header and position 1 is the first row of photos; children
		// 0 and 2 of that row are two different photos.
		ViewGroup row = (ViewGroup) list.getAdapter().getView(1, null, list).findViewById(R.id.row_item);
		row.getChildAt(0).performClick();
		row.getChildAt(2).performClick();
		// Selecting the whole day after the two single picks must give four items, not six, so the
		// photos already picked are counted once.
		list.getAdapter().getView(0, null, list).findViewById(R.id.header_check).performClick();
		gallery.findViewById(R.id.ctbar_btnright).performClick();
		assertEquals(4, shadowOf(gallery).getResultIntent().getParcelableArrayListExtra(EzGalleryDefines.RETURN_DATA_PARAM_ITEMS).size());
	}
}

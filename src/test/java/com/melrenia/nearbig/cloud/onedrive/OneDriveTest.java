/*
 * Drives OneDriveLinkActivity4Direct the way Android would: each test starts signed out, answers
 * the sign-in dialog and then follows whatever activity the link screen starts. The main test
 * opens the drive browser (SkyDriveSelector) and enters the "Moim" folder. It uploads a phone file
 * by feeding back a picker result, saves the file to the app's download folder, and returns it as
 * a shared FileItem through the link screen's own result. The other two tests check that backing
 * out of the browser, or declining sign-in, finishes the link screen without starting anything
 * more.
 */
package com.melrenia.nearbig.cloud.onedrive;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import com.melrenia.nearbig.R;
import com.melrenia.nearbig.conf.NMConfiguration;
import com.melrenia.nearbig.data.FileItem;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * OneDrive as the board and the file browser reach it (OneDriveLinkActivity4Direct): sign in, browse,
 * upload, save and share. The drive is the replacement's local folder.
 */
@RunWith(RobolectricTestRunner.class)
public class OneDriveTest {
	private File drive;

	@Before
	public void signedOut() throws Exception {
		// Dropping the connect client makes the link screen ask for sign-in again, so no test
		// inherits the previous test's session.
		OneDriveConfig.getInstance().setConnectClient(null);
		// The background part of each AsyncTask runs at once on the calling thread, so after
		// idle() a click's whole task, including its posted result, has finished.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// Storage permissions are granted up front so that reading the picked photo and writing
		// the saved copy do not stop at a permission request.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
				Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// Created before each test so that the browser's root lists a "Moim" entry at position 0,
		// which the main test asserts and then opens.
		drive = new File(RuntimeEnvironment.getApplication().getFilesDir(), "onedrive/Moim");
		drive.mkdirs();
	}

	private static void idle() {
		// Runs everything queued on the main looper, including dialogs and AsyncTask results
		// posted by the preceding click.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Starts the link screen, shows its sign-in dialog and presses the given button (positive
	 * signs in, negative declines), then settles the looper so the effect of that choice is
	 * visible on the returned activity.
	 */
	private static OneDriveLinkActivity link(Intent i, int signInButton) {
		OneDriveLinkActivity link = Robolectric.buildActivity(OneDriveLinkActivity4Direct.class, i).setup().get();
		idle();
		ShadowAlertDialog.getLatestAlertDialog().getButton(signInButton).performClick();
		idle();
		return link;
	}

	@Test
	public void fileUploadedWhileBrowsingIsSavedAndShared() throws Exception {
		OneDriveLinkActivity link = link(new Intent().putExtra("_cloudActionTo", OneDriveLinkActivity.ONEDRIVE_SELECT4DIRECT),
				DialogInterface.BUTTON_POSITIVE);
		// The same intent is handed back at the end with the browser's result, as Android pairs a
		// result with the request that started it.
		Intent started = shadowOf(link).getNextStartedActivity();
		SkyDriveSelector sel = Robolectric.buildActivity(SkyDriveSelector.class, started).setup().get();
		idle();
		ListView list = (ListView) sel.findViewById(R.id.mylist);
		assertEquals("Moim", ((SkyDriveObject) list.getItemAtPosition(0)).getName());
		// Opens the "Moim" folder, so the uploaded file later appears at position 1.
		list.performItemClick(null, 0, 0);
		idle();

		// a file from the phone is uploaded into the open folder, which then lists it under ".."
		File photo = new File(RuntimeEnvironment.getApplication().getCacheDir(), "photo.jpg");
		Files.write(photo.toPath(), new byte[] { 1, 2, 3 });
		sel.findViewById(R.id.btnF2).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2); // photos
		// Answers the picker with a single path under the file browser's return key, which the
		// browser takes as the file to upload into the open folder.
		shadowOf(sel).receiveResult(shadowOf(sel).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
				new Intent().putStringArrayListExtra("com.syravio.androidfilebrowser.filePathRet", new ArrayList<>(Arrays.asList(photo.getPath()))));
		idle();
		// Three bytes were written, so a length of 3 shows that the whole file reached the drive
		// folder.
		assertEquals(3, new File(drive, "photo.jpg").length());
		assertEquals("photo.jpg", ((SkyDriveObject) list.getItemAtPosition(1)).getName());

		// Checking the row selects the file; btnF3 then copies the selected file into
		// NearFileSFDirPath, where the bytes are compared.
		list.getAdapter().getView(1, null, list).findViewById(R.id.CheckBox01).performClick();
		sel.findViewById(R.id.btnF3).performClick();
		idle();
		File saved = new File(NMConfiguration.getInstance(sel).getNearFileSFDirPath(), "photo.jpg");
		assertArrayEquals(new byte[] { 1, 2, 3 }, Files.readAllBytes(saved.toPath()));

		list.getAdapter().getView(1, null, list).findViewById(R.id.CheckBox01).performClick();
		// With the row checked, the title bar's right button ends the browser, setting the
		// selection as its result intent.
		sel.findViewById(R.id.ctbar_btnright).performClick();
		idle();
		Intent shared = shadowOf(sel).getResultIntent();
		// Delivers the browser's result code and intent to the link screen, which passes a result
		// of its own on to its caller.
		shadowOf(link).receiveResult(started, shadowOf(sel).getResultCode(), shared);
		assertEquals(Activity.RESULT_OK, shadowOf(link).getResultCode());
		assertEquals(26, shadowOf(link).getResultIntent().getIntExtra("_cloudActionTo", 0));
		FileItem item = shared.<FileItem>getParcelableArrayListExtra("_cloudFileItem").get(0);
		assertEquals("photo.jpg", item.fileName);
		// The URL goes in as the failure message so that a wrong path is shown, and its ending
		// ties the shared item to the drive folder created in setup.
		assertTrue(item.downUrl, item.downUrl.endsWith("/onedrive/Moim/photo.jpg"));
	}

	@Test
	public void backingOutOfTheDriveDoesNotOpenItAgain() {
		ActivityController<OneDriveLinkActivity4Direct> c = Robolectric.buildActivity(OneDriveLinkActivity4Direct.class,
				new Intent().putExtra("_cloudActionTo", OneDriveLinkActivity.ONEDRIVE_SELECT4DIRECT)).setup();
		idle();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		OneDriveLinkActivity link = c.get();
		Intent started = shadowOf(link).getNextStartedActivity();
		c.pause().stop(); // the drive covers the link screen, and the user backs out of it
		c.restart().start();
		// The cancellation reaches the link screen after its restart and before resume, the order
		// Android uses when a started activity is backed out of.
		shadowOf(link).receiveResult(started, Activity.RESULT_CANCELED, null);
		c.resume();
		idle();
		// On resume after a cancelled browse, the link screen must finish rather than start the
		// drive browser a second time.
		assertTrue(link.isFinishing());
		assertEquals(null, shadowOf(link).getNextStartedActivity());
	}

	@Test
	public void cancelledSignInCancelsTheCaller() {
		OneDriveLinkActivity link = link(new Intent().putExtra("_cloudActionTo", OneDriveLinkActivity.ONEDRIVE_SELECT4DIRECT),
				DialogInterface.BUTTON_NEGATIVE);
		// Declining sign-in ends the link screen with RESULT_CANCELED and starts nothing, so its
		// caller sees a cancellation.
		assertTrue(link.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(link).getResultCode());
		assertEquals(null, shadowOf(link).getNextStartedActivity());
	}
}

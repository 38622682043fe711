/*
 * Each test builds the app's file screens from the intents the app uses and checks what they list
 * or hand back. My folder lists a file in the received-files folder under today's date. The file
 * browser returns a checked file's path and lists only the storages for Documents. The
 * attached-file viewer shows a downloaded text file in full, including one long enough to need
 * more than one read. Storage permissions and inline AsyncTask execution are set up before every
 * test.
 */
package com.melrenia.nearbig.mydir;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.widget.Adapter;
import android.widget.ListView;
import android.widget.TextView;

import com.melrenia.nearbig.AttachFileActivity;
import com.melrenia.nearbig.R;
import com.melrenia.nearbig.conf.NMConfiguration;
import com.melrenia.nearbig.data.AttachFileInfo;
import com.melrenia.util.DateTimeUtil;
import com.syravio.androidfilebrowser.FileBrowserActivity;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** My folder, the file browser and the attached-file viewer, opened as the app opens them. */
@RunWith(RobolectricTestRunner.class)
public class MyFilesTest {
	/**
	 * Set in storage() before every test; it gives the folder paths the screens read from.
	 */
	private NMConfiguration conf;

	@Before
	public void storage() {
		// Makes AsyncTasks run at once on the calling thread, so their results are in place once
		// the main looper is idled.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// The screens can then use external storage without stopping at a permission request.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
				Manifest.permission.WRITE_EXTERNAL_STORAGE);
		conf = NMConfiguration.getInstance(RuntimeEnvironment.getApplication());
	}

	/**
	 * Runs the main looper for 300 ms so lists filled after setup are ready before they are read.
	 */
	private static void idle() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
	}

	@Test
	public void receivedFilesBrowsedFileAndAttachedTextAreShown() throws Exception {
		// A file in the received-files folder is what My folder lists.
		Files.write(new File(conf.getNearFileSFDirPath(), "memo.txt").toPath(), "hi".getBytes());
		MyDirViewActivity a = Robolectric.buildActivity(MyDirViewActivity.class, new Intent()).setup().visible().get();
		idle();
		ListView list = (ListView) a.findViewById(R.id.listview);
		Adapter ad = list.getAdapter();
		// Two entries: a date header at 0 and the file's row at 1. The header shows today because
		// the file was just written.
		assertEquals(2, ad.getCount());
		assertEquals(DateTimeUtil.getDateString(new Date()),
				((TextView) ad.getView(0, null, list).findViewById(R.id.header_label)).getText().toString());
		assertEquals("memo.txt", ((TextView) ad.getView(1, null, list).findViewById(R.id.tvTitle)).getText().toString());

		// the file browser, as the cloud link screens open it for "other files": a checked file is handed back
		File memo = new File(Environment.getExternalStorageDirectory(), "memo.txt");
		Files.write(memo.toPath(), "hi".getBytes());
		// The filter and select-type extras are the ones the cloud link screens pass.
		Intent i = new Intent(FileBrowserActivity.INTENT_ACTION_SELECT_FILE).putExtra(FileBrowserActivity.fileExtFilterParameter, 0)
				.putExtra(FileBrowserActivity.selectTypeParameter, 1);
		FileBrowserActivity b = Robolectric.buildActivity(FileBrowserActivity.class, i).setup().get();
		list = (ListView) b.findViewById(R.id.fileListView);
		// The first entry opens the phone's storage, where memo.txt was written.
		list.performItemClick(null, 0, 0); // the phone's storage
		int pos = 0;
		// Scans the entries until memo.txt; past the end, getItemAtPosition would fail, so the
		// file must be listed.
		while (!list.getItemAtPosition(pos).toString().equals("memo.txt"))
			pos++;
		// Checking the row's box and pressing the title-bar button returns the checked paths as a
		// string ArrayList.
		list.getAdapter().getView(pos, null, list).findViewById(R.id.cbItem).performClick();
		b.findViewById(R.id.ctbar_btnright).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(b).getResultCode());
		assertEquals(new ArrayList<>(Arrays.asList(memo.getPath())),
				shadowOf(b).getResultIntent().getStringArrayListExtra(FileBrowserActivity.returnFileParameter));

		// an attached file: a chat message's long text, as the chat downloaded it
		Files.write(new File(conf.getNearFileTmpPath(), AttachFileInfo.getSavedFileName("5", "9", "1", null)).toPath(),
				"a long message".getBytes());
		// Room 5, message 9 and file 1 match the getSavedFileName call above, so the viewer finds
		// the text written to the temp folder.
		i = new Intent().putExtra("_execMode", 110).putExtra("roomNum", "5").putExtra("msgId", "9")
				.putExtra("fileType", 9).putExtra("fileNo", "1");
		AttachFileActivity att = Robolectric.buildActivity(AttachFileActivity.class, i).setup().get();
		assertEquals("a long message", ((TextView) att.findViewById(R.id.tvMessage)).getText().toString());
	}

	@Test
	public void documentsFromTheCategoryMenuListOnlyTheStorages() {
		FileBrowserActivity b = Robolectric.buildActivity(FileBrowserActivity.class,
				new Intent(FileBrowserActivity.INTENT_ACTION_SELECT_FILE)).setup().get();
		ListView list = (ListView) b.findViewById(R.id.fileListView);
		// Position 2 is the Documents category, which must show only the device storage entry.
		list.performItemClick(null, 2, 2); // Documents
		assertEquals(1, list.getCount());
		assertEquals(b.getString(R.string.lb_sdcard_device), list.getItemAtPosition(0).toString());
	}

	@Test
	public void aLongAttachedTextInKoreanIsShownWhole() throws Exception {
		// Each syllable takes three UTF-8 bytes, so a read boundary can fall inside one; the full
		// equality check shows the text is put back together intact.
		String text = "\uC548\uB155 ".repeat(3000); // 21000 bytes in UTF-8, more than one read
		Files.write(new File(conf.getNearFileTmpPath(), AttachFileInfo.getSavedFileName("5", "9", "1", null)).toPath(),
				text.getBytes(StandardCharsets.UTF_8));
		Intent i = new Intent().putExtra("_execMode", 110).putExtra("roomNum", "5").putExtra("msgId", "9")
				.putExtra("fileType", 9).putExtra("fileNo", "1");
		AttachFileActivity att = Robolectric.buildActivity(AttachFileActivity.class, i).setup().get();
		assertEquals(text, ((TextView) att.findViewById(R.id.tvMessage)).getText().toString());
	}
}

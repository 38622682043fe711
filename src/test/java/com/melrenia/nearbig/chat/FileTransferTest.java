package com.melrenia.nearbig.chat;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.melrenia.nearbig.NeMoimActivity;
import com.melrenia.nearbig.R;
import com.melrenia.nearbig.StartTest;
import com.melrenia.nearbig.board.FileListViewActivity;
import com.melrenia.nearbig.conf.NMConfiguration;
import com.melrenia.nearbig.data.BaseMember;
import com.melrenia.nearbig.db.MoimDBAdapter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.lang.management.ManagementFactory;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.Random;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * Peer-to-peer file transfer from a 1:1 chat between two phones. This JVM is phone B, the receiver,
 * with the backend replacement; phone A, the sender, is a second JVM running the app's own classes
 * in Robolectric (PhoneA below), with its own database and files. Text messages (the certification
 * SMS) reach phone A through a file in a folder both share.
 */
@RunWith(RobolectricTestRunner.class)
public class FileTransferTest {
	static final String DIR = "p2p.dir";

	/** The shared file's bytes, the same on both phones. */
	static byte[] data() {
		byte[] b = new byte[200000];
		new Random(23).nextBytes(b);
		return b;
	}

	/** Runs the main looper until done, for at most the seconds given. */
	static void await(int seconds, BooleanSupplier done) throws Exception {
		for (long end = System.currentTimeMillis() + seconds * 1000L; !done.getAsBoolean() && System.currentTimeMillis() < end;) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(50);
		}
		assertTrue(done.getAsBoolean());
	}

	/** Text messages between the phones: B writes the backend's outbox to the shared folder, A reads it from there. */
	static void sms(boolean write) {
		File f = new File(System.getProperty(DIR), "sms");
		Thread t = new Thread(() -> {
			while (true) try {
				Properties p = new Properties();
				if (write) {
					for (String k : System.getProperties().stringPropertyNames())
						if (k.startsWith("nearbig.backend.sms.")) p.setProperty(k, System.getProperty(k));
					try (FileOutputStream out = new FileOutputStream(f + ".tmp")) { p.store(out, null); }
					new File(f + ".tmp").renameTo(f);
				} else if (f.exists()) {
					try (FileInputStream in = new FileInputStream(f)) { p.load(in); }
					for (String k : p.stringPropertyNames()) System.setProperty(k, p.getProperty(k));
				}
				Thread.sleep(100);
			} catch (Exception e) {}
		});
		t.setDaemon(true);
		t.start();
	}

	static String query(String sql, String... args) {
		Cursor c = MoimDBAdapter.getInstance(null).getDatabase().rawQuery(sql, args);
		String v = c.moveToFirst() ? c.getString(0) : null;
		c.close();
		return v;
	}

	/** The file row in the bubble of the chat's last message. */
	static View bubble(ListView msgs) {
		ViewGroup bubble = msgs.getAdapter().getView(msgs.getAdapter().getCount() - 1, null, msgs).findViewById(R.id.cv_layoutSFileR);
		return bubble.getChildAt(bubble.getChildCount() - 1);
	}

	@Test
	public void aFileSharedInAChatArrivesWhenTheReceiverTapsIt() throws Exception {
		File dir = Files.createTempDirectory("phones").toFile();
		System.setProperty(DIR, dir.getPath());
		StartTest.restart();
		sms(true);
		NeMoimActivity main = StartTest.register("01055502000", "Bee");
		StartTest.service();
		NMConfiguration conf = NMConfiguration.getInstance(main);

		// phone A: the app's classes in a second JVM, with its own Robolectric, database and files
		List<String> cmd = new ArrayList<>(Arrays.asList(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp",
				System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"))));
		cmd.addAll(ManagementFactory.getRuntimeMXBean().getInputArguments());
		cmd.addAll(Arrays.asList("-Dnearbig.server=" + System.getProperty("nearbig.server"), "-Dnearbig.backend=on", // the backend runs here
				"-D" + DIR + "=" + dir, "-Dp2p.to=" + conf.getUOPK() + ";" + conf.getPhoneNum(), "org.junit.runner.JUnitCore", PhoneA.class.getName()));
		File log = new File(dir, "phoneA.log");
		Process a = new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(log).start();
		try {
			await(120, () -> query("SELECT _id FROM Chat WHERE type = 10") != null); // A's share reached B's service
			ChatRoomListActivity list = Robolectric.buildActivity(ChatRoomListActivity.class).setup().get();
			ListView lv = list.findViewById(R.id.mylist);
			lv.performItemClick(lv.getAdapter().getView(1, null, lv), 1, lv.getAdapter().getItemId(1)); // B opens the room
			ChatViewActivity room = Robolectric.buildActivity(ChatViewActivity.class, shadowOf(list).getNextStartedActivity()).setup().get();
			ListView msgs = ((PullToRefreshListView) room.findViewById(R.id.listview_chatview)).getRefreshableView();
			View file = bubble(msgs);
			assertEquals("clip.bin", ((TextView) file.findViewById(R.id.tvName)).getText().toString());
			file.performClick(); // B taps the file, and says yes to the download
			ShadowDialog.getLatestDialog().findViewById(R.id.positiveButton).performClick();
			assertEquals(room.getString(R.string.msg_sharedfile_request), StartTest.dialogText()); // asked (151)

			await(120, () -> "7".equals(query("SELECT status FROM SHistory WHERE updown = 1"))); // received
			File saved = new File(query("SELECT savedPath FROM SHistory WHERE updown = 1"));
			assertEquals(new File(conf.getNearFileSFDirPath(), "clip.bin"), saved); // B's download folder
			assertArrayEquals(data(), Files.readAllBytes(saved.toPath()));
			String done = room.getString(R.string.lb_common_done);
			await(10, () -> ((TextView) bubble(msgs).findViewById(R.id.tvSize)).getText().toString().endsWith("[" + done + "]"));

			main.findViewById(R.id.main_slidemenu).performClick(); // the menu's download list
			main.findViewById(R.id.ll_share_download).performClick();
			ListView rows = ((PullToRefreshListView) StartTest.next(main, FileListViewActivity.class).findViewById(R.id.listview_board)).getRefreshableView();
			View[] row = new View[1];
			await(10, () -> {
				for (int i = 0; i < rows.getAdapter().getCount(); i++) {
					View v = rows.getAdapter().getView(i, null, rows);
					if (v != null && v.findViewById(R.id.tvName) != null && "clip.bin".equals(((TextView) v.findViewById(R.id.tvName)).getText().toString())) row[0] = v;
				}
				return row[0] != null;
			});
			assertEquals(done, ((TextView) row[0].findViewById(R.id.tvStatus)).getText().toString());
		} catch (Throwable t) {
			System.err.println(new String(Files.readAllBytes(log.toPath()))); // what phone A did
			throw t;
		} finally {
			a.destroy();
			a.waitFor();
		}
	}

	/** Phone A (run by the test above in its own JVM): registers, opens a chat with B, shares a file from its storage, then keeps its app running. */
	@RunWith(RobolectricTestRunner.class)
	public static class PhoneA {
		@Test
		public void sharesAFile() throws Exception {
			StartTest.restart();
			sms(false);
			NeMoimActivity main = StartTest.register("01055502001", "Ace");
			StartTest.service();
			String[] b = System.getProperty("p2p.to").split(";");
			BaseMember bm = new BaseMember(b[1], "Bee");
			bm.setUOPK(Long.parseLong(b[0]));
			ChatTools.makeChatRoom(main, new ArrayList<BaseMember>(Arrays.asList(bm)), false); // as the friend list does
			ChatViewActivity chat = Robolectric.buildActivity(ChatViewActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
			File src = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "clip.bin");
			src.getParentFile().mkdirs();
			Files.write(src.toPath(), data());
			Intent picked = new Intent().putStringArrayListExtra("com.syravio.androidfilebrowser.filePathRet", new ArrayList<>(Arrays.asList(src.getPath())));
			chat.onActivityResult(35, Activity.RESULT_OK, picked); // what the file browser of the share menu returns
			await(300, () -> false); // until phone B ends it
		}
	}
}

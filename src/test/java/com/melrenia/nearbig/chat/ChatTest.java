package com.melrenia.nearbig.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import backend.Backend;

import com.handmark.pulltorefresh.library.PullToRefreshGridView;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.melrenia.nearbig.NeMoimActivity;
import com.melrenia.nearbig.R;
import com.melrenia.nearbig.conf.NMConfiguration;
import com.melrenia.nearbig.data.BaseMember;
import com.melrenia.nearbig.data.ChatMessage;
import com.melrenia.nearbig.data.EmoData;
import com.melrenia.nearbig.db.MoimDBAdapter;
import com.melrenia.nearbig.listener.AsyncTaskerUIListener;
import com.melrenia.nearbig.manager.BoardDataManager;
import com.melrenia.nearbig.manager.ChatDataManager;
import com.melrenia.nearbig.manager.FileDataManager;
import com.melrenia.nearbig.manager.JiinDataManager;
import com.melrenia.nearbig.manager.MoimDataManager;
import com.melrenia.nearbig.protocol.BaseResponse;
import com.melrenia.nearbig.protocol.ChatProtocolHelper;
import com.melrenia.nearbig.protocol.MoimProtocolHelper;
import com.melrenia.nearbig.protocol.MoimResponse;
import com.melrenia.nearbig.protocol.ProtocolTools;
import com.melrenia.nearbig.worker.DoChatNetWorker;
import com.melrenia.util.PropertyUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

/** The chat jobs, each through the app's own screens and workers, against the backend replacement. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ChatTest {
	Context ctx;
	NMConfiguration conf;
	String[] me, other; // uopk, udpk, phone
	final List<ActivityController<?>> opened = new ArrayList<>();

	@Before
	public void setUp() throws Exception {
		Backend.start();
		// the app's singletons from an earlier test hold that test's context and database
		for (Class<?> c : new Class<?>[] { NMConfiguration.class, MoimDBAdapter.class, ChatDataManager.class, JiinDataManager.class,
				BoardDataManager.class, FileDataManager.class, MoimDataManager.class, ChatTools.class, ChatRoomListFragment.class,
				PropertyUtil.class, DoChatNetWorker.class, ChatViewActivity.class, NeMoimActivity.class }) {
			for (Field f : c.getDeclaredFields()) {
				if (f.getType() != c || !java.lang.reflect.Modifier.isStatic(f.getModifiers())) continue;
				f.setAccessible(true);
				if (f.get(null) instanceof MoimDBAdapter) ((MoimDBAdapter) f.get(null)).close();
				f.set(null, null);
			}
		}
		ctx = RuntimeEnvironment.getApplication();
		NeMoimActivity.setContextAss(ctx); // as the running MoimService does
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo(); // the app is in the foreground
		task.topActivity = new ComponentName(ctx, ChatViewActivity.class);
		shadowOf((ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Arrays.asList(task));
		PropertyUtil.getInstance(ctx).setPropertyInt("firstWorkJob", 9); // the first sync is done
		conf = NMConfiguration.getInstance(ctx);
		conf.setScountryCode("KR");
		other = register();
		me = register();
	}

	/** Starts the activity as Android would; tearDown ends it (a chat screen left open would take the next test's messages). */
	<T extends Activity> T open(Class<T> cls, Intent it) {
		ActivityController<T> c = Robolectric.buildActivity(cls, it);
		opened.add(c);
		return c.setup().get();
	}

	@After
	public void tearDown() {
		for (ActivityController<?> c : opened) c.pause().stop().destroy();
	}

	/** A new account on the backend (certified by the SMS it sent); the app then acts as it. */
	String[] register() {
		String phone = "0107" + (1000000 + new Random().nextInt(8999999));
		conf.setPhoneNum(phone);
		String out = conf.getPhoneCountryNum();
		assertTrue(MoimProtocolHelper.requestCertNum("2", out, "pw", phone + "@mail.test", "KR", "0", false).isSuccess());
		MoimResponse res = MoimProtocolHelper.registerUser("2", Backend.lastMessageTo(out), out, "pw", phone + "@mail.test", "KR", "0", "", "0", false);
		String[] id = { ProtocolTools.getStringValue(res.getParamMap(0), "uopk"), ProtocolTools.getStringValue(res.getParamMap(0), "udpk"), phone };
		as(id);
		return id;
	}

	void as(String[] id) {
		conf.setUOPK(Long.parseLong(id[0]));
		conf.setUDPK(Long.parseLong(id[1]));
		conf.setPhoneNum(id[2]);
	}

	/** Runs the main looper and waits (10 s at most) until the condition holds. */
	static void await(Callable<Boolean> done) throws Exception {
		for (int i = 0; i < 200 && !done.call(); i++) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(50);
		}
		assertTrue(done.call());
	}

	/** What the service's poll does when the backend has chat for this device (the open room listens). */
	void receive(Callable<Boolean> done) throws Exception {
		new DoChatNetWorker(ctx, ChatViewActivity.getInstance(), false, null, false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "0", "");
		await(done);
	}

	static Map find(BaseResponse res, String outputMode) {
		for (int i = 0; i < res.getSizeOfParams(); i++)
			if (outputMode.equals(res.getParamMap(i).get(BaseResponse.KEY_OUTPUTMODE))) return res.getParamMap(i);
		return null;
	}

	/** The text in the bubble (layout id) of the list's last row. */
	static String lastBubble(ListView lv, int id) {
		View row = lv.getAdapter().getView(lv.getAdapter().getCount() - 1, null, lv);
		ViewGroup bubble = row.findViewById(id);
		return bubble == null || bubble.getChildCount() == 0 ? null : String.valueOf(((TextView) bubble.getChildAt(0)).getText());
	}

	static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	String stored() {
		return stored(0);
	}

	/** Messages of that type (0 text, 1 photo) in this device's chat table, oldest first, as "data:status" (1: sent, 0: received). */
	String stored(int type) {
		Cursor c = MoimDBAdapter.getInstance(ctx).getDatabase().rawQuery("SELECT data, status FROM Chat WHERE type = ? ORDER BY _id", new String[] { String.valueOf(type) });
		StringBuilder sb = new StringBuilder();
		while (c.moveToNext()) sb.append(sb.length() > 0 ? "," : "").append(c.getString(0)).append(':').append(c.getInt(1));
		c.close();
		return sb.toString();
	}

	/** Opens a new room with the other member from an activity, as the friend list does. */
	ChatViewActivity openRoomWithOther() {
		BaseMember bm = new BaseMember(other[2], "Other");
		bm.setUOPK(Long.parseLong(other[0]));
		ChatRoomListActivity from = open(ChatRoomListActivity.class, null);
		ChatTools.makeChatRoom(from, new ArrayList<BaseMember>(Arrays.asList(bm)), false);
		return open(ChatViewActivity.class, shadowOf(from).getNextStartedActivity());
	}

	void send(ChatViewActivity a, CharSequence text) {
		((EditText) a.findViewById(R.id.editMsg)).setText(text);
		a.findViewById(R.id.btnSendMsg).performClick();
	}

	@Test
	public void roomListShowsLastMessageAndUnreadCount() throws Exception {
		as(other);
		assertTrue(ChatProtocolHelper.makeChatRoom(0, "", new long[] { Long.parseLong(me[0]) }, "hello", "N", "", "0", "0", "", "0", true, false).isSuccess());
		as(me);
		receive(() -> stored().equals("hello:0"));
		ChatRoomListActivity a = open(ChatRoomListActivity.class, null);
		ListView lv = a.findViewById(R.id.mylist);
		View row = lv.getAdapter().getView(1, null, lv); // 0 is the header with the new-chat button
		assertEquals("+82" + other[2].substring(1), text(row, R.id.cr_listview_row_roomname));
		assertEquals("hello", text(row, R.id.cr_listview_row_lastmsg));
		assertEquals("1", text(row, R.id.msgInfo));
		lv.performItemClick(row, 1, lv.getAdapter().getItemId(1)); // opens the room
		ChatViewActivity room = open(ChatViewActivity.class, shadowOf(a).getNextStartedActivity());
		ListView msgs = ((PullToRefreshListView) room.findViewById(R.id.listview_chatview)).getRefreshableView();
		assertEquals("hello", lastBubble(msgs, R.id.cv_layoutSFileR));
	}

	@Test
	public void textRoundTripsThroughTheBackend() throws Exception {
		ChatViewActivity a = openRoomWithOther();
		send(a, "hi there");
		await(() -> stored().equals("hi there:1")); // stored, then sent (the backend gave it its id)

		as(other);
		Map got = find(ChatProtocolHelper.recvMessage("", "", true, false), "0");
		assertEquals("hi there", ProtocolTools.getStringValue(got, "message"));
		String roomNum = ProtocolTools.getStringValue(got, "roomNum");
		assertTrue(ChatProtocolHelper.sendMessage(roomNum, "fine, thanks", "N", "", "0", "0", "0", true, false).isSuccess());
		as(me);
		receive(() -> stored().equals("hi there:1,fine, thanks:0")); // 0: received, not read yet
		ListView lv = ((PullToRefreshListView) a.findViewById(R.id.listview_chatview)).getRefreshableView();
		await(() -> "fine, thanks".equals(lastBubble(lv, R.id.cv_layoutSFileR))); // the open room shows it
	}

	@Test
	public void emoticonAndPhotoAreSent() throws Exception {
		ChatViewActivity a = openRoomWithOther();
		a.findViewById(R.id.btnEmo).performClick();
		ShadowActivity.IntentForResult pick = shadowOf(a).getNextStartedActivityForResult();
		EmoTabActivity tabs = Robolectric.buildActivity(EmoTabActivity.class, pick.intent).setup().get();
		// Robolectric's TabHost keeps the tabs' intents without starting them: start the first group's grid as its tab
		Intent tab = shadowOf(shadowOf(tabs.getTabHost()).getSpecByTag("0")).getContentAsIntent();
		ActivityController<EmoSelGridActivity> gc = Robolectric.buildActivity(EmoSelGridActivity.class, tab);
		shadowOf(gc.get()).setParent(tabs);
		GridView gv = ((PullToRefreshGridView) gc.setup().get().findViewById(R.id.gridview_board)).getRefreshableView();
		gv.getAdapter().getView(0, null, gv).findViewById(R.id.ivThumb).performClick(); // the group's first emoticon
		assertEquals(Activity.RESULT_OK, shadowOf(tabs).getResultCode());
		EmoData emo = shadowOf(tabs).getResultIntent().getParcelableExtra(EmoSelGridActivity.RETVAL_ITEMS);
		shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK, shadowOf(tabs).getResultIntent());
		assertEquals(emo.getEmoPattern(), ((EditText) a.findViewById(R.id.editMsg)).getText().toString()); // put in the draft
		a.findViewById(R.id.btnSendMsg).performClick();
		await(() -> stored().equals(emo.getEmoPattern() + ":1"));

		File photo = new File(ctx.getCacheDir(), "photo.jpg");
		try (FileOutputStream out = new FileOutputStream(photo)) {
			Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		Intent picked = new Intent().putExtra("ezgallery.return.sharetype", -2).putExtra("ezgallery.return.paths", new String[] { photo.getPath() });
		a.onActivityResult(35, Activity.RESULT_OK, picked); // the gallery picker of the share menu
		await(() -> stored(1).endsWith("|" + photo.getPath() + ":1")); // uploaded to the file server and sent
		as(other);
		BaseResponse got = ChatProtocolHelper.recvMessage("", "", true, false); // what the other member gets
		assertEquals("Y", find(got, "0").get("inEmo"));
		assertEquals("photo.jpg", find(got, "11").get("fileName"));
	}

	/** The search screen's side of ChatSearchAsyncTask: the messages found, then "Y" (found) or "N" (none). */
	static class Found implements AsyncTaskerUIListener {
		final List<String> texts = new ArrayList<>();
		volatile String done;
		public void preExecute(int type, String... p) {}
		public boolean processResponse(int type, String in, String out, Map m) { return texts.add(((ChatMessage) m.get("0")).getMessage()); }
		public boolean updateUI(int type, String... p) { done = p[p.length - 1]; return true; }
	}

	Found search(String word, int pageSize, int page) throws Exception {
		Found f = new Found();
		new ChatSearchAsyncTask(ctx, f, false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "0", word, String.valueOf(pageSize), String.valueOf(page));
		await(() -> f.done != null);
		return f;
	}

	@Test
	public void searchFindsStoredMessagesPageByPage() throws Exception {
		as(other);
		Map room = find(ChatProtocolHelper.makeChatRoom(0, "", new long[] { Long.parseLong(me[0]) }, "lunch at noon", "N", "", "0", "0", "", "0", true, false), "1");
		String roomNum = String.valueOf(room.get("roomNum"));
		ChatProtocolHelper.sendMessage(roomNum, "see you", "N", "", "0", "0", "0", true, false);
		ChatProtocolHelper.sendMessage(roomNum, "lunch moved to one", "N", "", "0", "0", "0", true, false);
		as(me);
		receive(() -> stored().split(",").length == 3);

		Found f = search("lunch", 20, 1);
		assertEquals(Arrays.asList("lunch moved to one", "lunch at noon"), f.texts); // newest first
		assertEquals("Y", f.done);
		assertEquals(Arrays.asList("lunch at noon"), search("lunch", 1, 2).texts); // page 2 of one per page
		f = search("dinner", 20, 1);
		assertTrue(f.texts.isEmpty());
		assertEquals("N", f.done);
	}
}

package com.melrenia.nearbig.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import backend.Backend;

import com.handmark.pulltorefresh.library.PullToRefreshGridView;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.melrenia.nearbig.NeMoimActivity;
import com.melrenia.nearbig.R;
import com.melrenia.nearbig.SearchBoardActivity;
import com.melrenia.nearbig.StartTest;
import com.melrenia.nearbig.conf.NMConfiguration;
import com.melrenia.nearbig.data.BaseMember;
import com.melrenia.nearbig.data.EmoData;
import com.melrenia.nearbig.db.MoimDBAdapter;
import com.melrenia.nearbig.manager.BoardDataManager;
import com.melrenia.nearbig.manager.FileDataManager;
import com.melrenia.nearbig.protocol.BaseResponse;
import com.melrenia.nearbig.protocol.ChatProtocolHelper;
import com.melrenia.nearbig.protocol.MoimProtocolHelper;
import com.melrenia.nearbig.protocol.MoimResponse;
import com.melrenia.nearbig.protocol.ProtocolTools;
import com.melrenia.nearbig.service.MoimService;
import com.melrenia.nearbig.worker.DoChatNetWorker;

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
	MoimService service;
	NeMoimActivity main;

	@Before
	public void setUp() throws Exception {
		ctx = StartTest.restart();
		// the chat's singletons from an earlier test hold that test's context and database
		for (Class<?> c : new Class<?>[] { BoardDataManager.class, FileDataManager.class, ChatTools.class, ChatRoomListFragment.class,
				DoChatNetWorker.class, ChatViewActivity.class }) {
			for (Field f : c.getDeclaredFields()) {
				if (f.getType() != c || !java.lang.reflect.Modifier.isStatic(f.getModifiers())) continue;
				f.setAccessible(true);
				f.set(null, null);
			}
		}
		StartTest.onTop(new ComponentName(ctx, ChatViewActivity.class)); // the app is in the foreground
		String phone = "0107" + (1000000 + new Random().nextInt(8999999));
		main = StartTest.register(phone, "Me"); // through the screens, until the app's own first sync is done
		me = StartTest.me();
		conf = NMConfiguration.getInstance(ctx);
		other = register();
		as(me);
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
		if (service != null) service.onDestroy();
	}

	/** A new account made on another phone (certified by the SMS the backend sent); the app then acts as it. */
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

	/** Runs the main looper and waits (20 s at most) until the condition holds. */
	static void await(Callable<Boolean> done) throws Exception {
		for (int i = 0; i < 400 && !done.call(); i++) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(50);
		}
		assertTrue(done.call());
	}

	/** Runs the polling service that the main screen started, as Android would; its poll fetches the chat waiting for this device. */
	void receive(Callable<Boolean> done) throws Exception {
		service = StartTest.service();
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

	/** Messages of that type (0 text, 1 photo) in this device's chat table, oldest first, as "data:status" (1: sent or read, 0: received, not read yet). */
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
		ShadowLooper.idleMainLooper();
		lv.getChildAt(0).performLongClick(); // the header has no menu
		View row = lv.getAdapter().getView(1, null, lv); // 0 is the header with the new-chat button
		assertEquals("+1" + other[2].substring(1), text(row, R.id.cr_listview_row_roomname));
		assertEquals("hello", text(row, R.id.cr_listview_row_lastmsg));
		assertEquals("1", text(row, R.id.msgInfo));
		lv.performItemClick(row, 1, lv.getAdapter().getItemId(1)); // opens the room
		ChatViewActivity room = open(ChatViewActivity.class, shadowOf(a).getNextStartedActivity());
		ListView msgs = ((PullToRefreshListView) room.findViewById(R.id.listview_chatview)).getRefreshableView();
		assertEquals("hello", lastBubble(msgs, R.id.cv_layoutSFileR));
	}

	@Test
	public void longPressOnAMessageKeepsTheChatShown() throws Exception {
		ChatViewActivity a = openRoomWithOther();
		send(a, "keep me");
		await(() -> stored().equals("keep me:1"));
		ListView lv = ((PullToRefreshListView) a.findViewById(R.id.listview_chatview)).getRefreshableView();
		View row = lv.getAdapter().getView(lv.getAdapter().getCount() - 1, null, lv);
		((ViewGroup) row.findViewById(R.id.cv_layoutSFileS)).getChildAt(0).performLongClick(); // the copy/delete menu
		assertEquals("keep me", lastBubble(lv, R.id.cv_layoutSFileS));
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
		receive(() -> stored().equals("hi there:1,fine, thanks:1")); // the open room has read it
		ListView lv = ((PullToRefreshListView) a.findViewById(R.id.listview_chatview)).getRefreshableView();
		await(() -> "fine, thanks".equals(lastBubble(lv, R.id.cv_layoutSFileR))); // the open room shows it
	}

	@Test
	public void emoticonAndPhotoAreSent() throws Exception {
		ChatViewActivity a = openRoomWithOther();
		a.findViewById(R.id.btnEmo).performClick();
		ShadowActivity.IntentForResult pick = shadowOf(a).getNextStartedActivityForResult();
		Activity tabs = Robolectric.buildActivity(EmoTabActivity.class, pick.intent).setup().get();
		GridView gv = ((PullToRefreshGridView) ((EmoTabActivity) tabs).getLocalActivityManager().getCurrentActivity().findViewById(R.id.gridview_board)).getRefreshableView(); // the first group's tab
		gv.getAdapter().getView(0, null, gv).findViewById(R.id.ivThumb).performClick(); // the group's first emoticon
		assertEquals(Activity.RESULT_OK, shadowOf(tabs).getResultCode());
		EmoData emo = shadowOf(tabs).getResultIntent().getParcelableExtra(EmoSelGridActivity.RETVAL_ITEMS);
		shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK, shadowOf(tabs).getResultIntent());
		assertEquals(emo.getEmoPattern(), ((EditText) a.findViewById(R.id.editMsg)).getText().toString()); // put in the draft
		a.findViewById(R.id.btnSendMsg).performClick();
		await(() -> stored().equals(emo.getEmoPattern() + ":1"));
		ListView lv = ((PullToRefreshListView) a.findViewById(R.id.listview_chatview)).getRefreshableView();
		View sent = lv.getAdapter().getView(lv.getAdapter().getCount() - 1, null, lv);
		assertTrue(((ViewGroup) sent.findViewById(R.id.cv_layoutSFileS)).getChildAt(0) instanceof ImageView); // the sticker's picture, not its text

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

	/** Whether a row of the list shows the text (in any of its text views). */
	static boolean shows(View v, String text) {
		if (v instanceof TextView) return ((TextView) v).getText().toString().contains(text);
		if (v instanceof ListView) for (int i = 0; i < ((ListView) v).getAdapter().getCount(); i++)
			if (shows(((ListView) v).getAdapter().getView(i, null, (ListView) v), text)) return true;
		if (v instanceof ViewGroup && !(v instanceof ListView)) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
			if (shows(((ViewGroup) v).getChildAt(i), text)) return true;
		return false;
	}

	@Test
	public void searchScreenShowsTheChatWithTheWord() throws Exception {
		as(other);
		assertTrue(ChatProtocolHelper.makeChatRoom(0, "", new long[] { Long.parseLong(me[0]) }, "lunch at noon", "N", "", "0", "0", "", "0", true, false).isSuccess());
		as(me);
		receive(() -> stored().equals("lunch at noon:0"));
		main.findViewById(R.id.main_btnsearch).performClick(); // the main screen's search button
		SearchBoardActivity s = StartTest.next(main, SearchBoardActivity.class);
		((EditText) s.findViewById(R.id.edtSearch)).setText("lunch");
		s.findViewById(R.id.btnSearch).performClick();
		ListView lv = ((PullToRefreshListView) s.findViewById(R.id.listview_board)).getRefreshableView();
		await(() -> shows(lv, "lunch at noon"));
	}
}

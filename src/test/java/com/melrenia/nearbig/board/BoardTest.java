package com.melrenia.nearbig.board;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import backend.Backend;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.melrenia.nearbig.NeMoimActivity;
import com.melrenia.nearbig.R;
import com.melrenia.nearbig.SearchBoardActivity;
import com.melrenia.nearbig.calendar.CalendarPreviewActivity;
import com.melrenia.nearbig.conf.NMConfiguration;
import com.melrenia.nearbig.data.MoimInfo;
import com.melrenia.nearbig.db.MoimDBAdapter;
import com.melrenia.nearbig.gallery.ImageViewPager4BD;
import com.melrenia.nearbig.manager.BoardDataManager;
import com.melrenia.nearbig.manager.MoimDataManager;
import com.melrenia.nearbig.map.SelectLocationMapTest;
import com.melrenia.nearbig.protocol.BaseResponse;
import com.melrenia.nearbig.protocol.BoardProtocolHelper;
import com.melrenia.nearbig.protocol.ChatProtocolHelper;
import com.melrenia.nearbig.protocol.ChatResponse;
import com.melrenia.nearbig.protocol.MoimProtocolHelper;
import com.melrenia.nearbig.protocol.MoimResponse;
import com.melrenia.nearbig.protocol.ProtocolTools;
import com.melrenia.util.ByteUtils;
import com.melrenia.util.DateTimeUtil;
import com.melrenia.util.PropertyUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Random;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

/** A group's board opened from the main screen, against the backend replacement: read, write, search, files and sharing. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SelectLocationMapTest.CityHallGeocoder.class)
public class BoardTest {
	Context ctx;
	NMConfiguration conf;
	String[] me, ann; // uopk, udpk, phone
	MoimInfo moim;

	/** Ann and I have accounts; I made the group "Hiking" with her in it; the main screen is up. */
	@Before
	public void setUp() throws Exception {
		Backend.start();
		// the app's singletons from an earlier test hold that test's context and database
		for (Class<?> c : new Class<?>[] { NMConfiguration.class, MoimDBAdapter.class, PropertyUtil.class, MoimDataManager.class, BoardDataManager.class })
			for (Field f : c.getDeclaredFields())
				if (f.getType() == c && Modifier.isStatic(f.getModifiers())) {
					f.setAccessible(true);
					f.set(null, null);
				}
		ctx = RuntimeEnvironment.getApplication();
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
				Manifest.permission.CAMERA, Manifest.permission.READ_CALENDAR, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
		NeMoimActivity.setContextAss(ctx);
		PropertyUtil.getInstance(ctx).setPropertyInt("firstWorkJob", 9); // the first sync is done
		conf = NMConfiguration.getInstance(ctx);
		conf.setScountryCode("KR");
		ann = register("Ann");
		me = register("Me");
		String gpk = ProtocolTools.getStringValue(MoimProtocolHelper.makeNewMoim("Hiking", "", ann[2] + ";" + ByteUtils.toHexString("Ann".getBytes()) + "%",
				"0", "", "0", "1", "", "", "0", "999", "999", "", "", "", "N", "", false).getParamMap(0), "gpk");
		MoimProtocolHelper.setPendigMoimState(gpk, "1", false);
		as(ann);
		assertTrue(MoimProtocolHelper.setPendingMoim(gpk, "0", false).isSuccess());
		as(me);
		MoimDBAdapter db = MoimDBAdapter.getInstance(ctx); // the group as the app's sync keeps it
		long id = db.insertMoim(new MoimInfo(-1, gpk, "Hiking", null, 1, Long.parseLong(me[0]), "Me", me[2], 1));
		db.insertMoimMember(id, db.insertMember("Ann", ann[2], 1, 0, 0, Long.parseLong(ann[0]), 0, 0), 1, 0, 0);
		moim = MoimDataManager.getInstance(ctx).getMoimInfo(id);
		Robolectric.buildActivity(NeMoimActivity.class, new Intent(Intent.ACTION_MAIN)).setup();
	}

	String[] register(String name) {
		conf.setPhoneNum("0107" + (1000000 + new Random().nextInt(8999999)));
		conf.setUserName(name);
		String phone = conf.getPhoneCountryNum();
		assertTrue(MoimProtocolHelper.requestCertNum("2", phone, "pw", "", "KR", "0", false).isSuccess());
		MoimResponse reg = MoimProtocolHelper.registerUser("2", Backend.lastMessageTo(phone), phone, "pw", "", "KR", "0", "", "0", false);
		String[] id = { ProtocolTools.getStringValue(reg.getParamMap(0), "uopk"), ProtocolTools.getStringValue(reg.getParamMap(0), "udpk"), conf.getPhoneNum() };
		as(id);
		MoimProtocolHelper.setProfile("1", ByteUtils.toHexString(name.getBytes()), "0", false);
		return id;
	}

	void as(String[] id) {
		conf.setUOPK(Long.parseLong(id[0]));
		conf.setUDPK(Long.parseLong(id[1]));
		conf.setPhoneNum(id[2]);
	}

	static void waitFor(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		assertTrue(done.getAsBoolean());
	}

	/** The group's board, as the group list's menu opens it. */
	BoardListViewLmActivity board() {
		return Robolectric.buildActivity(BoardListViewLmActivity.class, new Intent(ctx, BoardListViewLmActivity.class)
				.putExtra("_isPopup", true).putExtra("moimInfo", moim)).setup().get();
	}

	static ListView list(Activity a) {
		return ((PullToRefreshListView) a.findViewById(R.id.listview_board)).getRefreshableView();
	}

	/** The board's rows (without the list's header). */
	static ListAdapter rows(Activity a) {
		ListAdapter ad = list(a).getAdapter();
		return ad instanceof HeaderViewListAdapter ? ((HeaderViewListAdapter) ad).getWrappedAdapter() : ad;
	}

	static int count(Activity a) {
		return rows(a) == null ? 0 : rows(a).getCount();
	}

	static View row(Activity a, int i) {
		return rows(a).getView(i, null, list(a));
	}

	static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	/** All the texts shown under v, one line each. */
	static String texts(View v) {
		if (v.getVisibility() != View.VISIBLE) return "";
		if (v instanceof TextView) return ((TextView) v).getText() + "\n";
		StringBuilder sb = new StringBuilder();
		if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) sb.append(texts(((ViewGroup) v).getChildAt(i)));
		return sb.toString();
	}

	/** The screen the app last asked to start for a result (Robolectric keeps one list for all activities; permission requests are skipped). */
	static IntentForResult last(Activity a) {
		IntentForResult it = null;
		for (IntentForResult x; (x = shadowOf(a).getNextStartedActivityForResult()) != null;) if (it == null && x.intent.getComponent() != null) it = x; // newest first
		return it;
	}

	/** Starts what the activity asked for, as Android would. */
	static <T extends Activity> T opened(Activity from, Class<T> cls) {
		Intent it = last(from).intent;
		assertEquals(cls.getName(), it.getComponent().getClassName());
		return Robolectric.buildActivity(cls, it).setup().get();
	}

	/** Saves the write screen and hands its result back to the screen that opened it. */
	static void save(Activity from, BoardWriteActivity w) throws InterruptedException {
		w.getWindow().findViewById(R.id.ctbar_btnright).performClick();
		waitFor(w::isFinishing);
		shadowOf(from).receiveResult(w.getIntent(), shadowOf(w).getResultCode(), shadowOf(w).getResultIntent());
	}

	/** The picker the button opens returns the result. */
	static void pick(Activity a, int button, Intent result) {
		a.findViewById(button).performClick();
		shadowOf(a).receiveResult(last(a).intent, Activity.RESULT_OK, result);
	}

	File file(String name, boolean photo) throws Exception {
		File f = new File(ctx.getCacheDir(), name);
		try (FileOutputStream out = new FileOutputStream(f)) {
			if (photo) Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
			else out.write("trail notes".getBytes());
		}
		return f;
	}

	Intent photo() throws Exception {
		return new Intent().putExtra("ezgallery.return.sharetype", -2).putExtra("ezgallery.return.paths", new String[] { file("photo.jpg", true).getPath() });
	}

	Intent notes() throws Exception {
		return new Intent().putStringArrayListExtra("com.syravio.androidfilebrowser.filePathRet", new ArrayList<>(Arrays.asList(file("notes.txt", false).getPath())));
	}

	/** The write screen as the board's "Add" opens it. */
	BoardWriteActivity writeScreen() {
		return Robolectric.buildActivity(BoardWriteActivity.class, new Intent().putExtra("_execMode", 80).putExtra("moimInfo", moim)).setup().get();
	}

	/** A post of mine to the group, written straight to the backend. */
	void post(String text) {
		assertTrue(BoardProtocolHelper.add("", text, "0", "", "", "", "", "1;" + moim.getGPK() + "%", "", "", null, null, null, null, "", "N", "0", null, false).isSuccess());
	}

	static final Intent PICNIC = new Intent().putExtra("iCalendar", "T:" + ByteUtils.toHexString("Picnic".getBytes()) + ";S:20300107010000;E:20300107020000;");

	@Test
	public void readAMembersPostOpenItsPhotoAndScheduleThenLikeAndCommentOnIt() throws Exception {
		as(ann); // Ann writes on this device
		BoardWriteActivity w = writeScreen();
		((TextView) w.findViewById(R.id.etMemo)).setText("View from the top");
		pick(w, R.id.sm_share_image, photo());
		w.findViewById(R.id.btnDocument).performClick();
		pick(w, R.id.sm_share_item11, PICNIC);
		w.getWindow().findViewById(R.id.ctbar_btnright).performClick();
		waitFor(w::isFinishing);
		as(me);

		BoardListViewLmActivity board = board();
		waitFor(() -> count(board) == 1);
		View post = row(board, 0);
		assertEquals("Hiking", text(post, R.id.tvOwner)); // another member's post to a group is headed by the group
		assertEquals("Shared by Ann", text(post, R.id.tvTargets));
		String now = DateTimeUtil.getFormatStr4List(ctx, new Date()), before = DateTimeUtil.getFormatStr4List(ctx, new Date(System.currentTimeMillis() - 60000));
		assertTrue(text(post, R.id.tvTime), text(post, R.id.tvTime).equals(now) || text(post, R.id.tvTime).equals(before));
		assertEquals("View from the top", text(post, R.id.tvMemo));
		ViewGroup photos = post.findViewById(R.id.glAttachesImage);
		assertEquals(1, photos.getChildCount());
		photos.getChildAt(0).performClick();
		assertEquals(ImageViewPager4BD.class.getName(), last(board).intent.getComponent().getClassName());
		View schedule = ((ViewGroup) post.findViewById(R.id.llAttachesOther)).getChildAt(0);
		assertTrue(texts(schedule).contains("Content: Picnic"));
		schedule.performClick();
		assertEquals(CalendarPreviewActivity.class.getName(), last(board).intent.getComponent().getClassName());

		post.findViewById(R.id.llSympathy).performClick(); // like
		waitFor(() -> text(row(board, 0), R.id.tvSympathy).equals("(1)"));
		row(board, 0).findViewById(R.id.llReply).performClick(); // the first comment
		BoardWriteActivity comment = opened(board, BoardWriteActivity.class);
		((TextView) comment.findViewById(R.id.etMemo)).setText("Great view");
		save(board, comment);
		waitFor(() -> text(row(board, 0), R.id.tvReply).equals("(1)"));
		row(board, 0).findViewById(R.id.llReply).performClick(); // the comments
		BoardListViewLmActivity comments = opened(board, BoardListViewLmActivity.class);
		waitFor(() -> count(comments) == 1);
		assertEquals("Great view", text(row(comments, 0), R.id.tvMemo));
		assertEquals("Me", text(row(comments, 0), R.id.tvOwner));
	}

	@Test
	public void searchPostsByWordAndByTag() throws Exception {
		for (String t : new String[] { "Sunrise hike #walk", "Walking shoes on sale #walking", "Lunch plans #food" }) post(t);
		SearchBoardActivity search = Robolectric.buildActivity(SearchBoardActivity.class, new Intent(ctx, SearchBoardActivity.class)
				.putExtra("_isPopup", true).putExtra("_execMode", 70)).setup().get(); // the main screen's search button
		((TextView) search.findViewById(R.id.edtSearch)).setText("walk");
		search.findViewById(R.id.btnSearch).performClick();
		waitFor(() -> memos(search).equals(Arrays.asList("Walking shoes on sale #walking", "Sunrise hike #walk"))); // newest first
		TextView sunrise = row(search, count(search) - 1).findViewById(R.id.tvMemo);
		((Spanned) sunrise.getText()).getSpans(0, sunrise.length(), ClickableSpan.class)[0].onClick(sunrise); // its tag
		waitFor(() -> memos(search).equals(Arrays.asList("Sunrise hike #walk")));
		assertEquals("#walk", ((TextView) search.findViewById(R.id.edtSearch)).getText().toString());
	}

	/** The texts of the posts listed. */
	static List<String> memos(Activity a) {
		List<String> l = new ArrayList<>();
		for (int i = 0; i < count(a); i++) {
			TextView t = row(a, i).findViewById(R.id.tvMemo);
			if (t != null) l.add(t.getText().toString());
		}
		return l;
	}

	@Test
	public void shareAPostToAnotherGroupAndOutside() throws Exception {
		String gpk = ProtocolTools.getStringValue(MoimProtocolHelper.makeNewMoim("Cycling", "", "", "0", "", "0", "1", "", "", "0", "999", "999", "", "", "", "N", "", false).getParamMap(0), "gpk");
		MoimProtocolHelper.setPendigMoimState(gpk, "1", false);
		MoimDBAdapter.getInstance(ctx).insertMoim(new MoimInfo(-1, gpk, "Cycling", null, 1, Long.parseLong(me[0]), "Me", me[2], 1));
		post("Ride on Sunday");
		BoardListViewLmActivity board = board();
		waitFor(() -> count(board) == 1);

		row(board, 0).findViewById(R.id.llShare).performClick(); // outside
		SnsPostActivity sns = Robolectric.buildActivity(SnsPostActivity.class, shadowOf(board).getNextStartedActivity()).setup().get();
		sns.findViewById(R.id.ll_sns_sms).performClick();
		String sms = shadowOf(sns).getNextStartedActivity().getStringExtra("sms_body"); // the invitation with the post's link
		assertTrue(sms, sms.contains("Ride on Sunday") && sms.contains("http://share-host.example/share/"));
		assertTrue(sns.isFinishing());

		row(board, 0).findViewById(R.id.ivQuickMenu).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2); // share set
		SharedDirectPopup share = opened(board, SharedDirectPopup.class);
		share.findViewById(R.id.btnAddMoim).performClick();
		MoimSelectActivity groups = opened(share, MoimSelectActivity.class);
		ListView lv = groups.findViewById(R.id.mylist);
		for (int i = 0; i < lv.getAdapter().getCount(); i++) {
			View r = lv.getAdapter().getView(i, null, lv);
			if (text(r, R.id.mainText).equals("Cycling")) r.findViewById(R.id.radioButton01).performClick();
		}
		groups.getWindow().findViewById(R.id.ctbar_btnright).performClick();
		shadowOf(share).receiveResult(groups.getIntent(), shadowOf(groups).getResultCode(), shadowOf(groups).getResultIntent());
		share.getWindow().findViewById(R.id.ctbar_btnright).performClick();
		waitFor(share::isFinishing);
		shadowOf(board).receiveResult(share.getIntent(), shadowOf(share).getResultCode(), shadowOf(share).getResultIntent());
		assertEquals(1, BoardProtocolHelper.getListLM("3", gpk, "0", "N", "10", "", false).getSizeOfParams()); // on Cycling's board now
	}

	@Test
	public void listAGroupsFilesAndAskForOne() throws Exception {
		as(ann); // Ann shares a file in a post from this device
		BoardWriteActivity w = writeScreen();
		w.findViewById(R.id.btnDocument).performClick();
		pick(w, R.id.sm_share_item7, notes());
		w.getWindow().findViewById(R.id.ctbar_btnright).performClick();
		waitFor(w::isFinishing);
		as(me);

		FileListViewActivity files = Robolectric.buildActivity(FileListViewActivity.class, new Intent().putExtra("flvMode", FileListViewActivity.FLV_LISTMOIM).putExtra("moimInfo", moim)).setup().get();
		waitFor(() -> count(files) == 1);
		View notes = row(files, 0);
		assertEquals("notes.txt", text(notes, R.id.tvName));
		assertEquals("Ann", text(notes, R.id.tvOwner));
		ShadowStatFs.registerStats("/", 1000, 1000, 1000); // the device has room for it
		notes.performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.positiveButton).performClick(); // ask Ann's device for it
		waitFor(() -> count(files) == 1 && text(row(files, 0), R.id.tvStatus).equals(files.getString(R.string.lb_common_requesting)));
		as(ann); // her device hears of it (the file then travels device to device)
		ChatResponse got = ChatProtocolHelper.recvMessage("", "", true, false);
		assertEquals("153", got.getParamMap(0).get(BaseResponse.KEY_OUTPUTMODE));
		assertEquals("notes.txt", got.getParamMap(0).get("fileName"));
		assertEquals(me[0], got.getParamMap(0).get("senderUopk"));
	}

	@Test
	public void writeAPostWithAttachmentsThenEditAndDeleteIt() throws Exception {
		BoardListViewLmActivity board = board();
		board.getWindow().findViewById(R.id.ctbar_btnright).performClick(); // "Add"
		BoardWriteActivity w = opened(board, BoardWriteActivity.class);
		w.getWindow().findViewById(R.id.ctbar_btnright).performClick();
		assertEquals(w.getString(R.string.msg_error_nocontents), ShadowToast.getTextOfLatestToast()); // nothing written yet
		assertFalse(w.isFinishing());

		((TextView) w.findViewById(R.id.etMemo)).setText("Trail day");
		pick(w, R.id.sm_share_image, photo());
		w.findViewById(R.id.btnDocument).performClick(); // the drawer of attachments
		pick(w, R.id.sm_share_item7, notes());
		w.findViewById(R.id.btnDocument).performClick();
		pick(w, R.id.sm_share_item11, PICNIC);
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(37.566);
		here.setLongitude(126.978);
		here.setTime(System.currentTimeMillis());
		shadowOf((LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
		w.findViewById(R.id.btnLocation).performClick();
		waitFor(() -> text(w.getWindow().getDecorView(), R.id.textviewLocation).contains("Sejong-daero"));
		save(board, w);
		waitFor(() -> count(board) == 1);
		String shown = texts(row(board, 0));
		for (String t : new String[] { "Sejong-daero", "Trail day", "Content: Picnic", "notes.txt" }) assertTrue(shown, shown.contains(t));
		assertEquals(1, ((ViewGroup) row(board, 0).findViewById(R.id.glAttachesImage)).getChildCount()); // the photo

		row(board, 0).findViewById(R.id.ivQuickMenu).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0); // modify
		BoardWriteActivity edit = opened(board, BoardWriteActivity.class);
		assertEquals("Trail day", ((TextView) edit.findViewById(R.id.etMemo)).getText().toString());
		((TextView) edit.findViewById(R.id.etMemo)).setText("Trail day moved");
		save(board, edit);
		waitFor(() -> text(row(board, 0), R.id.tvMemo).equals("Trail day moved"));
		assertTrue(texts(row(board, 0)).contains("notes.txt")); // the attachments stay

		row(board, 0).findViewById(R.id.ivQuickMenu).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1); // delete
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(() -> count(board) == 0);
	}
}

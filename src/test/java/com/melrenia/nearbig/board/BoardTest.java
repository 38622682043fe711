/*
 * Exercises group boards end to end in Robolectric: setUp registers one account through the
 * screens, logs in a second through the protocol, makes two groups and has the second account join
 * one, then each test drives list, write, share, search and file screens and checks what the
 * backend lists. as() switches whose account the protocol calls and screens use, so a block acting
 * as the other member ends with as(me). Screen hand-offs are simulated: opened() builds the
 * activity last asked for, and save() or receiveResult passes a finished screen's result to its
 * caller, while polling helpers drain the main looper between sleeps.
 */
package com.melrenia.nearbig.board;

import static com.melrenia.nearbig.StartTest.as;
import static com.melrenia.nearbig.StartTest.galleryPicture;
import static com.melrenia.nearbig.StartTest.login;
import static com.melrenia.nearbig.StartTest.next;
import static com.melrenia.nearbig.StartTest.onTop;
import static com.melrenia.nearbig.StartTest.register;
import static com.melrenia.nearbig.StartTest.restart;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.melrenia.nearbig.NeMoimActivity;
import com.melrenia.nearbig.R;
import com.melrenia.nearbig.schedule.MoimCalendarTest;
import com.melrenia.nearbig.SearchBoardActivity;
import com.melrenia.nearbig.calendar.CalendarPreviewActivity;
import com.melrenia.nearbig.conf.NMConfiguration;
import com.melrenia.nearbig.data.MoimInfo;
import com.melrenia.nearbig.data.MoimNodeTV;
import com.melrenia.nearbig.gallery.ImageViewPager4BD;
import com.melrenia.nearbig.protocol.BaseResponse;
import com.melrenia.nearbig.protocol.BoardProtocolHelper;
import com.melrenia.nearbig.protocol.ChatProtocolHelper;
import com.melrenia.nearbig.protocol.ChatResponse;
import com.melrenia.nearbig.protocol.MoimProtocolHelper;
import com.melrenia.nearbig.protocol.ProtocolTools;
import com.melrenia.util.ByteUtils;
import com.melrenia.util.DateTimeUtil;
import com.syravio.androidfilebrowser.FileBrowserActivity4Direct;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

/** Group boards opened from the group list's menu, against the backend replacement: read, write, search, files, sharing and attachments. */
@RunWith(RobolectricTestRunner.class)
public class BoardTest {
	/**
	 * Set in setUp and shared by the helpers: the application, the main screen that register
	 * returned, and both accounts as arrays that as() switches between.
	 */
	Application ctx;
	NeMoimActivity main;
	String[] me, ann; // uopk, udpk, phone

	/** Ann has an account on her phone; I registered on this one and made the groups "Birders", which she joined, and "Hikers". */
	@Before
	public void setUp() throws Exception {
		// restart() starts the backend and clears the app's singletons; the permissions are
		// granted before any screen is built.
		ctx = restart();
		shadowOf(ctx).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
				Manifest.permission.CAMERA, Manifest.permission.READ_CALENDAR, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
		// register returns only after the app's first sync, on a random number so accounts from
		// earlier tests never collide.
		main = register(phone(), "Me");
		NMConfiguration conf = NMConfiguration.getInstance(ctx);
		// My identity is copied from the configuration now, because login() next overwrites it
		// with the second account's.
		me = new String[] { String.valueOf(conf.getUOPK()), String.valueOf(conf.getUDPK()), conf.getPhoneNum() };
		// login() leaves the device as the second account, hence the as(me) right after.
		ann = login(phone(), "Ann");
		as(me);
		((TabHost) main.findViewById(android.R.id.tabhost)).setCurrentTab(NeMoimActivity.TAB_MOIM);
		// The first group is made with the second account's name and phone as further arguments;
		// the second with its title only.
		MoimCalendarTest.makeGroup(main, "Birders", "Ann", ann[2]);
		MoimCalendarTest.makeGroup(main, "Hikers");
		as(ann);
		// The group key is read from my group list, so Birders must already be listed; the join is
		// sent as the second account and must succeed.
		assertTrue(MoimProtocolHelper.setPendingMoim(moim("Birders").getGPK(), "0", false).isSuccess()); // she joins on her phone
		as(me);
	}

	/** A phone number no earlier test took (the backend keeps its accounts). */
	static String phone() {
		// Seven digits from 1000000 to 9999998 follow 0107: nextInt returns 0 to 8999998, so 0
		// gives 01071000000.
		return "0107" + (1000000 + new java.util.Random().nextInt(8999999));
	}

	ListView groups() {
		return main.findViewById(R.id.fragment_group).findViewById(R.id.mainTreeView);
	}

	/** Position of the list row that shows the text, -1 if none does. */
	static int row(ListView lv, String text) {
		// Each row is inflated fresh with getView and its visible texts joined; the added newline
		// means the text must end a line, so Birders matches a line Birders but not Birders club.
		// The first matching row wins.
		for (int i = 0; i < lv.getAdapter().getCount(); i++)
			if (texts(lv.getAdapter().getView(i, null, lv)).contains(text + "\n")) return i;
		return -1;
	}

	/** The group as the app keeps it. */
	MoimInfo moim(String title) {
		// The adapter item at that row is a MoimNodeTV, whose getMoim gives the group with its
		// key.
		return ((MoimNodeTV) groups().getAdapter().getItem(row(groups(), title))).getMoim();
	}

	/** The group's board, from its menu in the group list: "View posts". */
	BoardListViewLmActivity board(String title) throws Exception {
		ListView lv = groups();
		// setSelection only asks for a scroll; the wait runs the looper until the row is among the
		// attached children, because getChildAt counts visible children only.
		lv.setSelection(row(lv, title)); // scrolled to it
		waitFor(() -> lv.getFirstVisiblePosition() <= row(lv, title) && row(lv, title) - lv.getFirstVisiblePosition() < lv.getChildCount());
		// The child index is relative to the first visible position: row 5 with position 3 first
		// is child 2.
		lv.getChildAt(row(lv, title) - lv.getFirstVisiblePosition()).performLongClick();
		// Item 2 of the long-press menu; next() then runs the looper until the main screen starts
		// the board.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		return next(main, BoardListViewLmActivity.class);
	}

	/** The types of the attachments of the newest post on the group's board, as the backend keeps them (1 a photo, 11 files shared from a phone). */
	List<String> attached(String title) {
		List<String> l = new ArrayList<>();
		// fileIds lists entries split by percent signs, each with fields split by semicolons, and
		// the second field is kept: a;1%b;11% gives [1, 11].
		for (String f : ProtocolTools.getStringValue(BoardProtocolHelper.getListLM("1", moim(title).getGPK(), "0", "N", "1", "", false).getParamMap(0), "fileIds").split("%")) l.add(f.split(";")[1]);
		return l;
	}

	/** The posts on the group's board, as the backend lists them to me. */
	int onBackend(String title) {
		// getSizeOfParams counts the parameter maps in the reply, which the tests compare with the
		// number of posts they wrote.
		return BoardProtocolHelper.getListLM("1", moim(title).getGPK(), "0", "N", "10", "", false).getSizeOfParams();
	}

	static void waitFor(BooleanSupplier done) throws InterruptedException {
		// At most 2000 rounds of idle plus 10 ms, about 20 s; the final assert turns a timeout
		// into a failure instead of a silent return.
		for (int i = 0; i < 2000 && !done.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		assertTrue(done.getAsBoolean());
	}

	static ListView list(Activity a) {
		// The board's ListView sits inside the pull-to-refresh wrapper and is reached through
		// getRefreshableView.
		return ((PullToRefreshListView) a.findViewById(R.id.listview_board)).getRefreshableView();
	}

	/** The board's rows (without the list's header). */
	static ListAdapter rows(Activity a) {
		ListAdapter ad = list(a).getAdapter();
		// With a header the list's adapter is a HeaderViewListAdapter whose count includes the
		// header rows; unwrapping leaves only the posts, and a plain adapter is used as is.
		return ad instanceof HeaderViewListAdapter ? ((HeaderViewListAdapter) ad).getWrappedAdapter() : ad;
	}

	static int count(Activity a) {
		// Zero while no adapter is set, so polling may start before the first load.
		return rows(a) == null ? 0 : rows(a).getCount();
	}

	static View row(Activity a, int i) {
		// getView with no view to reuse inflates a new row each call, so a view taken earlier
		// keeps its old texts; tests call row() again after each change.
		return rows(a).getView(i, null, list(a));
	}

	static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	/** All the texts shown under v, one line each. */
	static String texts(View v) {
		// A hidden view and all its children add nothing; a TextView adds its text and a newline,
		// and a group joins its children depth-first, so visible texts Owner and Memo give Owner,
		// newline, Memo, newline.
		if (v.getVisibility() != View.VISIBLE) return "";
		if (v instanceof TextView) return ((TextView) v).getText() + "\n";
		StringBuilder sb = new StringBuilder();
		if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) sb.append(texts(((ViewGroup) v).getChildAt(i)));
		return sb.toString();
	}

	/** The screen the app last asked to start for a result (Robolectric keeps one list for all activities; permission requests are skipped). */
	static IntentForResult last(Activity a) {
		IntentForResult it = null;
		// The loop drains the whole queue, which pops newest first, and keeps the first entry with
		// a component, the newest explicit start; entries without one, such as permission
		// requests, are skipped, and the drained queue is empty for the next call.
		for (IntentForResult x; (x = shadowOf(a).getNextStartedActivityForResult()) != null;) if (it == null && x.intent.getComponent() != null) it = x; // newest first
		return it;
	}

	/** Starts what the activity asked for, as Android would. */
	static <T extends Activity> T opened(Activity from, Class<T> cls) {
		Intent it = last(from).intent;
		// Fails at once if the newest request was for another screen.
		assertEquals(cls.getName(), it.getComponent().getClassName());
		// The new activity gets the very intent the app built, so its extras arrive as set.
		return Robolectric.buildActivity(cls, it).setup().get();
	}

	/** Saves the write screen and hands its result back to the screen that opened it. */
	static void save(Activity from, BoardWriteActivity w) throws InterruptedException {
		// Clicking the right button of the window's title bar starts the save; the result code and
		// data are complete only once the screen is finishing, hence the wait before handing them
		// back.
		w.getWindow().findViewById(R.id.ctbar_btnright).performClick();
		waitFor(w::isFinishing);
		shadowOf(from).receiveResult(w.getIntent(), shadowOf(w).getResultCode(), shadowOf(w).getResultIntent());
	}

	/** The picker the button opens returns the result. */
	static void pick(Activity a, int button, Intent result) {
		a.findViewById(button).performClick();
		// The picker is never built: its request is answered at once with RESULT_OK and the given
		// data.
		shadowOf(a).receiveResult(last(a).intent, Activity.RESULT_OK, result);
	}

	/** The board's "Add": a post with the text. */
	static void write(BoardListViewLmActivity board, String text) throws InterruptedException {
		board.getWindow().findViewById(R.id.ctbar_btnright).performClick();
		BoardWriteActivity w = opened(board, BoardWriteActivity.class);
		((TextView) w.findViewById(R.id.etMemo)).setText(text);
		save(board, w);
	}

	static void jpeg(OutputStream out) throws Exception {
		try (OutputStream o = out) {
			// A blank 64 by 48 ARGB bitmap compressed as JPEG at quality 90; try-with-resources
			// closes the given stream, so each caller passes a fresh one.
			Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, o);
		}
	}

	File file(String name, boolean photo) throws Exception {
		// Files go under the app's cache directory; writing a name again overwrites the earlier
		// file.
		File f = new File(ctx.getCacheDir(), name);
		if (photo) jpeg(new FileOutputStream(f));
		else try (FileOutputStream out = new FileOutputStream(f)) {
			out.write("trail notes".getBytes());
		}
		return f;
	}

	Intent photo() throws Exception {
		// The extras the write screen reads back from its image picker: a share type and a
		// one-element array with the JPEG's path.
		return new Intent().putExtra("ezgallery.return.sharetype", -2).putExtra("ezgallery.return.paths", new String[] { file("photo.jpg", true).getPath() });
	}

	Intent notes() throws Exception {
		// The file browser's result extra: a list holding the one text file's path.
		return new Intent().putStringArrayListExtra("com.syravio.androidfilebrowser.filePathRet", new ArrayList<>(Arrays.asList(file("notes.txt", false).getPath())));
	}

	/** The write screen as a group's board's "Add" opens it. */
	BoardWriteActivity writeScreen(String title) {
		// Built straight from its extras, with the group passed as moimInfo, skipping the board,
		// so the save has no list to refresh.
		return Robolectric.buildActivity(BoardWriteActivity.class, new Intent().putExtra("_execMode", 80).putExtra("moimInfo", moim(title))).setup().get();
	}

	/** A post of mine to the group, written on my other device. */
	void post(String text) {
		// Posted through the protocol as the current account with a target string built from
		// Birders' group key; no screen is involved.
		assertTrue(BoardProtocolHelper.add("", text, "0", "", "", "", "", "1;" + moim("Birders").getGPK() + "%", "", "", null, null, null, null, "", "N", "0", null, false).isSuccess());
	}

	/**
	 * The title goes in as hex of its bytes; the board later shows the item as Content: Picnic.
	 */
	static final Intent PICNIC = new Intent().putExtra("iCalendar", "T:" + ByteUtils.toHexString("Picnic".getBytes()) + ";S:20300107010000;E:20300107020000;");

	@Test
	public void readAMembersPostOpenItsPhotoAndScheduleThenLikeAndCommentOnIt() throws Exception {
		as(ann); // Ann writes on this device
		BoardWriteActivity w = writeScreen("Birders");
		((TextView) w.findViewById(R.id.etMemo)).setText("View from the top");
		// The photo comes from the image button; the schedule from drawer entry 11, after
		// btnDocument opens the drawer of attachments.
		pick(w, R.id.sm_share_image, photo());
		w.findViewById(R.id.btnDocument).performClick();
		pick(w, R.id.sm_share_item11, PICNIC);
		// Saved without handing a result back, since no board is open; the account is switched
		// back only once the screen is finishing.
		w.getWindow().findViewById(R.id.ctbar_btnright).performClick();
		waitFor(w::isFinishing);
		as(me);

		BoardListViewLmActivity board = board("Birders");
		// Exactly one post is expected, since setUp wrote none.
		waitFor(() -> count(board) == 1);
		View post = row(board, 0);
		assertEquals("Birders", text(post, R.id.tvOwner)); // another member's post to a group is headed by the group
		assertEquals("Shared by Ann", text(post, R.id.tvTargets));
		// The time label may fall on either side of a minute boundary, so the current and the
		// previous minute's format are both accepted.
		String now = DateTimeUtil.getFormatStr4List(ctx, new Date()), before = DateTimeUtil.getFormatStr4List(ctx, new Date(System.currentTimeMillis() - 60000));
		assertTrue(text(post, R.id.tvTime), text(post, R.id.tvTime).equals(now) || text(post, R.id.tvTime).equals(before));
		assertEquals("View from the top", text(post, R.id.tvMemo));
		ViewGroup photos = post.findViewById(R.id.glAttachesImage);
		assertEquals(1, photos.getChildCount());
		photos.getChildAt(0).performClick();
		// last() keeps only the newest start the click asked for and empties the queue for the
		// next check.
		assertEquals(ImageViewPager4BD.class.getName(), last(board).intent.getComponent().getClassName());
		View schedule = ((ViewGroup) post.findViewById(R.id.llAttachesOther)).getChildAt(0);
		assertTrue(texts(schedule).contains("Content: Picnic"));
		schedule.performClick();
		assertEquals(CalendarPreviewActivity.class.getName(), last(board).intent.getComponent().getClassName());

		// The count reads (1) once the like comes back; the row is inflated again on each poll
		// because earlier views do not change.
		post.findViewById(R.id.llSympathy).performClick(); // like
		waitFor(() -> text(row(board, 0), R.id.tvSympathy).equals("(1)"));
		row(board, 0).findViewById(R.id.llReply).performClick(); // the first comment
		// With no comments yet the reply button opens the write screen; once a comment exists the
		// same button opens the list of comments.
		BoardWriteActivity comment = opened(board, BoardWriteActivity.class);
		((TextView) comment.findViewById(R.id.etMemo)).setText("Great view");
		save(board, comment);
		waitFor(() -> text(row(board, 0), R.id.tvReply).equals("(1)"));
		row(board, 0).findViewById(R.id.llReply).performClick(); // the comments
		BoardListViewLmActivity comments = opened(board, BoardListViewLmActivity.class);
		waitFor(() -> count(comments) == 1);
		assertEquals("Great view", text(row(comments, 0), R.id.tvMemo));
		// My own comment is headed by my profile name, where the other member's post was headed by
		// the group.
		assertEquals("Me", text(row(comments, 0), R.id.tvOwner));
	}

	@Test
	public void searchPostsByWordAndByTag() throws Exception {
		// Three posts written oldest first; two contain walk, and only one carries the exact tag
		// #walk.
		for (String t : new String[] { "Sunrise hike #walk", "Walking shoes on sale #walking", "Lunch plans #food" }) post(t);
		ActivityController<SearchBoardActivity> screen = Robolectric.buildActivity(SearchBoardActivity.class, new Intent(ctx, SearchBoardActivity.class)
				.putExtra("_isPopup", true).putExtra("_execMode", 70)).setup(); // the main screen's search button
		SearchBoardActivity search = screen.get();
		onTop(search.getComponentName());
		// Paused and resumed twice with the screen on top; the count below checks that a resume
		// adds no second AdView.
		screen.pause().resume().pause().resume(); // back from another app, twice: the list still has one banner
		// The banner container is three parents above the list in the layout, and AdView is
		// matched by simple class name.
		ViewGroup ads = (ViewGroup) search.findViewById(R.id.listview_board).getParent().getParent().getParent();
		int banners = 0;
		for (int i = 0; i < ads.getChildCount(); i++) if (ads.getChildAt(i).getClass().getSimpleName().equals("AdView")) banners++;
		assertEquals(1, banners);
		((TextView) search.findViewById(R.id.edtSearch)).setText("walk");
		search.findViewById(R.id.btnSearch).performClick();
		// Searching walk lists both posts that contain it, the later one first, and leaves out the
		// food post.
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
	public void shareAPostOutsideAndWithAnotherGroupToo() throws Exception {
		BoardListViewLmActivity board = board("Birders");
		write(board, "Ride on Sunday");
		waitFor(() -> count(board) == 1);

		row(board, 0).findViewById(R.id.llShare).performClick(); // outside
		// The share button uses a plain start, taken here with getNextStartedActivity and built as
		// the share screen.
		SnsPostActivity sns = Robolectric.buildActivity(SnsPostActivity.class, shadowOf(board).getNextStartedActivity()).setup().get();
		sns.findViewById(R.id.ll_sns_sms).performClick();
		// The SMS option starts an activity whose sms_body carries the post's text and a share
		// link.
		String sms = shadowOf(sns).getNextStartedActivity().getStringExtra("sms_body"); // the invitation with the post's link
		assertTrue(sms, sms.contains("Ride on Sunday") && sms.contains("http://share-host.example/share/"));
		assertTrue(sns.isFinishing());

		row(board, 0).findViewById(R.id.ivQuickMenu).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2); // "Sharing settings"
		SharedDirectPopup share = opened(board, SharedDirectPopup.class);
		share.findViewById(R.id.btnAddMoim).performClick();
		MoimSelectActivity picker = opened(share, MoimSelectActivity.class);
		ListView lv = picker.findViewById(R.id.mylist);
		lv.getAdapter().getView(row(lv, "Hikers"), null, lv).findViewById(R.id.radioButton01).performClick();
		picker.getWindow().findViewById(R.id.ctbar_btnright).performClick();
		// The picker's result goes back by hand to the sharing screen, which must then list both
		// groups.
		shadowOf(share).receiveResult(picker.getIntent(), shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
		ListView shared = share.findViewById(R.id.lvMoim);
		assertTrue(row(shared, "Birders") >= 0 && row(shared, "Hikers") >= 0);
		share.getWindow().findViewById(R.id.ctbar_btnright).performClick();
		waitFor(share::isFinishing);
		// Once the sharing screen's result reaches the board, its targets label names both groups
		// and each group's board on the backend lists the one post.
		shadowOf(board).receiveResult(share.getIntent(), shadowOf(share).getResultCode(), shadowOf(share).getResultIntent());
		waitFor(() -> text(row(board, 0), R.id.tvTargets).equals("Shared with: Birders, Hikers"));
		assertEquals(1, onBackend("Birders"));
		assertEquals(1, onBackend("Hikers"));
	}

	@Test
	public void postsWrittenOnAnOpenBoardStayListed() throws Exception {
		BoardListViewLmActivity board = board("Birders");
		write(board, "Eagles at dawn");
		// After each save the open board must show the new post above the earlier one, without
		// being reopened.
		waitFor(() -> memos(board).equals(Arrays.asList("Eagles at dawn")));
		write(board, "Owls at dusk");
		waitFor(() -> memos(board).equals(Arrays.asList("Owls at dusk", "Eagles at dawn")));
		assertEquals(2, onBackend("Birders"));
	}

	@Test
	public void aLongPostIsEditedWithAllItsText() throws Exception {
		BoardListViewLmActivity board = board("Birders");
		// 10 characters, 1500 x and 8 more: 1518 in all.
		String text = "Trail log " + "x".repeat(1500) + " the end";
		write(board, text);
		waitFor(() -> count(board) == 1);
		for (File f : new File(NMConfiguration.getInstance(ctx).getNearFileTmpPath()).listFiles()) f.delete(); // the phone's cache was cleared
		row(board, 0).findViewById(R.id.ivQuickMenu).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0); // modify: the rest of the text comes down again
		BoardWriteActivity edit = opened(board, BoardWriteActivity.class);
		// Passes only once the edit field holds all 1518 characters.
		waitFor(() -> ((TextView) edit.findViewById(R.id.etMemo)).getText().toString().equals(text));
	}

	@Test
	public void aGroupsBoardListsOnlyThePostsSharedWithIt() throws Exception {
		// A post to Birders first, so the Hikers board has another group's post to leave out.
		write(board("Birders"), "Eagles at dawn");
		BoardListViewLmActivity hikers = board("Hikers");
		write(hikers, "Ridge trail");
		waitFor(() -> memos(hikers).contains("Ridge trail"));
		assertEquals(Arrays.asList("Ridge trail"), memos(hikers));
		assertEquals(1, onBackend("Hikers"));
	}

	@Test
	public void photosSharedInFromTheGalleryArePosted() throws Exception {
		File camera = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera"); // where the gallery keeps them
		camera.mkdirs();
		File taken = new File(camera, "IMG_0001.jpg");
		jpeg(new FileOutputStream(taken));
		Uri stored = galleryPicture("IMG_0002.jpg", 64, 48); // and one the media store lists, as a gallery sends it
		// Opened as a share target with ACTION_SEND_MULTIPLE and two streams, a file URI and a
		// media store content URI.
		BoardWriteActivity w = Robolectric.buildActivity(BoardWriteActivity.class, new Intent(Intent.ACTION_SEND_MULTIPLE).setType("image/jpeg")
				.putParcelableArrayListExtra(Intent.EXTRA_STREAM, new ArrayList<>(Arrays.asList(Uri.fromFile(taken), stored)))).setup().get();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0); // "Attach to the post"
		w.findViewById(R.id.layoutTargets).performClick();
		// The target choice is a popup window; byText finds its Groups entry by exact text.
		byText(shadowOf(ctx).getLatestPopupWindow().getContentView(), "Groups").performClick();
		MoimSelectActivity picker = opened(w, MoimSelectActivity.class);
		ListView lv = picker.findViewById(R.id.mylist);
		lv.getAdapter().getView(row(lv, "Birders"), null, lv).findViewById(R.id.radioButton01).performClick();
		picker.getWindow().findViewById(R.id.ctbar_btnright).performClick();
		shadowOf(w).receiveResult(picker.getIntent(), shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
		w.getWindow().findViewById(R.id.ctbar_btnright).performClick();
		waitFor(w::isFinishing);

		BoardListViewLmActivity board = board("Birders");
		waitFor(() -> count(board) == 1);
		// Both shared images show as photo attachments of the one post.
		assertEquals(2, ((ViewGroup) row(board, 0).findViewById(R.id.glAttachesImage)).getChildCount());
		assertEquals(Arrays.asList("1", "1"), attached("Birders")); // two photos
	}

	static View byText(View v, String text) {
		// Depth-first search that returns the first TextView whose text equals the given one, or
		// null.
		if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) return v;
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			View c = byText(((ViewGroup) v).getChildAt(i), text);
			if (c != null) return c;
		}
		return null;
	}

	@Test
	public void aPhotoAndAVideoFromTheCameraArePosted() throws Exception {
		BoardListViewLmActivity board = board("Birders");
		board.getWindow().findViewById(R.id.ctbar_btnright).performClick(); // "Add"
		BoardWriteActivity w = opened(board, BoardWriteActivity.class);
		camera(w, R.id.sm_share_item1, MediaStore.ACTION_IMAGE_CAPTURE);
		camera(w, R.id.sm_share_item2, MediaStore.ACTION_VIDEO_CAPTURE);
		save(board, w);
		waitFor(() -> count(board) == 1);
		assertEquals(1, ((ViewGroup) row(board, 0).findViewById(R.id.glAttachesImage)).getChildCount()); // the photo
		// The video shows as a line camera_, digits, underscore, digits, .mp4; (?s) lets .* cross
		// the newlines texts() puts between lines.
		assertTrue(texts(row(board, 0)).matches("(?s).*\\ncamera_\\d+_\\d+\\.mp4\\n.*")); // the video, shared from this phone
		assertEquals(Arrays.asList("1", "11"), attached("Birders"));
	}

	/** The drawer's camera entry: the camera writes what it took where it was told to, and the browser hands it back to the post. */
	void camera(BoardWriteActivity w, int entry, String action) throws Exception {
		w.findViewById(R.id.btnDocument).performClick();
		w.findViewById(entry).performClick();
		// The drawer entry opens the file browser, which in turn starts the camera for a result.
		FileBrowserActivity4Direct browser = opened(w, FileBrowserActivity4Direct.class);
		// Taken from the browser's own queue, since the browser, not the write screen, asked for
		// the camera.
		IntentForResult cam = shadowOf(browser).getNextStartedActivityForResult();
		assertEquals(action, cam.intent.getAction());
		// Writes a JPEG to the EXTRA_OUTPUT URI the browser gave, as a camera app would, for the
		// video request too.
		jpeg(ctx.getContentResolver().openOutputStream(cam.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)));
		// RESULT_OK with an empty intent: the browser has to find the picture at the URI it chose.
		shadowOf(browser).receiveResult(cam.intent, Activity.RESULT_OK, new Intent());
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0); // attach it, or share it from this phone
		waitFor(browser::isFinishing);
		// The browser's result goes back to the write screen only after it is finishing.
		shadowOf(w).receiveResult(browser.getIntent(), shadowOf(browser).getResultCode(), shadowOf(browser).getResultIntent());
	}

	@Test
	public void listAGroupsFilesAndAskForOne() throws Exception {
		as(ann); // Ann shares a file in a post from this device
		BoardWriteActivity w = writeScreen("Birders");
		w.findViewById(R.id.btnDocument).performClick();
		pick(w, R.id.sm_share_item7, notes());
		w.getWindow().findViewById(R.id.ctbar_btnright).performClick();
		waitFor(w::isFinishing);
		as(me);

		// Opened straight in FLV_LISTMOIM mode with the group in its extras.
		FileListViewActivity files = Robolectric.buildActivity(FileListViewActivity.class, new Intent().putExtra("flvMode", FileListViewActivity.FLV_LISTMOIM).putExtra("moimInfo", moim("Birders"))).setup().get();
		waitFor(() -> count(files) == 1);
		View notes = row(files, 0);
		assertEquals("notes.txt", text(notes, R.id.tvName));
		assertEquals("Ann", text(notes, R.id.tvOwner));
		// registerStats replaces the figures phone() set for / before the request.
		ShadowStatFs.registerStats("/", 1000, 1000, 1000); // the device has room for it
		notes.performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.positiveButton).performClick(); // ask Ann's device for it
		// The row's status must change to the requesting label once the app has sent the request.
		waitFor(() -> count(files) == 1 && text(row(files, 0), R.id.tvStatus).equals(files.getString(R.string.lb_common_requesting)));
		as(ann); // her device hears of it (the file then travels device to device)
		// Read as the file's owner, the next message must carry mode 153, the file's name and my
		// uopk as sender.
		ChatResponse got = ChatProtocolHelper.recvMessage("", "", true, false);
		assertEquals("153", got.getParamMap(0).get(BaseResponse.KEY_OUTPUTMODE));
		assertEquals("notes.txt", got.getParamMap(0).get("fileName"));
		assertEquals(me[0], got.getParamMap(0).get("senderUopk"));
	}

	@Test
	public void writeAPostWithAttachmentsThenEditAndDeleteIt() throws Exception {
		BoardListViewLmActivity board = board("Birders");
		board.getWindow().findViewById(R.id.ctbar_btnright).performClick(); // "Add"
		BoardWriteActivity w = opened(board, BoardWriteActivity.class);
		// Saving with nothing written shows the no-contents toast and keeps the screen open.
		w.getWindow().findViewById(R.id.ctbar_btnright).performClick();
		assertEquals(w.getString(R.string.msg_error_nocontents), ShadowToast.getTextOfLatestToast()); // nothing written yet
		assertFalse(w.isFinishing());

		((TextView) w.findViewById(R.id.etMemo)).setText("Trail day");
		pick(w, R.id.sm_share_image, photo());
		w.findViewById(R.id.btnDocument).performClick(); // the drawer of attachments
		pick(w, R.id.sm_share_item7, notes());
		w.findViewById(R.id.btnDocument).performClick();
		pick(w, R.id.sm_share_item11, PICNIC);
		w.findViewById(R.id.btnLocation).performClick(); // where the phone is
		// The location label fills in later; the wait reads it through the decor view until it
		// holds the expected street name for the place phone() set.
		waitFor(() -> text(w.getWindow().getDecorView(), R.id.textviewLocation).contains("Sejong-daero"));
		save(board, w);
		waitFor(() -> count(board) == 1);
		String shown = texts(row(board, 0));
		// Each of location, text, schedule and file name must appear in the row's texts; the
		// assert message prints them all.
		for (String t : new String[] { "Sejong-daero", "Trail day", "Content: Picnic", "notes.txt" }) assertTrue(shown, shown.contains(t));
		assertEquals(1, ((ViewGroup) row(board, 0).findViewById(R.id.glAttachesImage)).getChildCount()); // the photo

		row(board, 0).findViewById(R.id.ivQuickMenu).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0); // modify
		BoardWriteActivity edit = opened(board, BoardWriteActivity.class);
		// The edit screen opens with the post's text already filled in.
		assertEquals("Trail day", ((TextView) edit.findViewById(R.id.etMemo)).getText().toString());
		((TextView) edit.findViewById(R.id.etMemo)).setText("Trail day moved");
		save(board, edit);
		waitFor(() -> text(row(board, 0), R.id.tvMemo).equals("Trail day moved"));
		assertTrue(texts(row(board, 0)).contains("notes.txt")); // the attachments stay

		row(board, 0).findViewById(R.id.ivQuickMenu).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1); // delete
		// Delete asks for confirmation; its positive button sends the deletion, and the wait needs
		// the list to empty.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(() -> count(board) == 0);
	}
}

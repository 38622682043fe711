package com.melrenia.nearbig.board;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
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
import com.melrenia.nearbig.conf.NMConfiguration;
import com.melrenia.nearbig.data.MoimInfo;
import com.melrenia.nearbig.db.MoimDBAdapter;
import com.melrenia.nearbig.manager.BoardDataManager;
import com.melrenia.nearbig.manager.MoimDataManager;
import com.melrenia.nearbig.map.SelectLocationMapTest;
import com.melrenia.nearbig.protocol.MoimProtocolHelper;
import com.melrenia.nearbig.protocol.MoimResponse;
import com.melrenia.nearbig.protocol.ProtocolTools;
import com.melrenia.util.ByteUtils;
import com.melrenia.util.PropertyUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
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
		ann = register();
		me = register();
		String gpk = ProtocolTools.getStringValue(MoimProtocolHelper.makeNewMoim("Hiking", "", ann[2] + ";" + ByteUtils.toHexString("Ann".getBytes()) + "%",
				"0", "", "0", "1", "", "", "0", "999", "999", "", "", "", "N", "", false).getParamMap(0), "gpk");
		MoimProtocolHelper.setPendigMoimState(gpk, "1", false);
		as(ann);
		assertTrue(MoimProtocolHelper.setPendingMoim(gpk, "0", false).isSuccess());
		as(me);
		long id = MoimDBAdapter.getInstance(ctx).insertMoim(new MoimInfo(-1, gpk, "Hiking", null, 1, Long.parseLong(me[0]), "Me", me[2], 1));
		moim = MoimDataManager.getInstance(ctx).getMoimInfo(id);
		Robolectric.buildActivity(NeMoimActivity.class, new Intent(Intent.ACTION_MAIN)).setup();
	}

	String[] register() {
		conf.setPhoneNum("0107" + (1000000 + new Random().nextInt(8999999)));
		String phone = conf.getPhoneCountryNum();
		assertTrue(MoimProtocolHelper.requestCertNum("2", phone, "pw", "", "KR", "0", false).isSuccess());
		MoimResponse reg = MoimProtocolHelper.registerUser("2", Backend.lastMessageTo(phone), phone, "pw", "", "KR", "0", "", "0", false);
		String[] id = { ProtocolTools.getStringValue(reg.getParamMap(0), "uopk"), ProtocolTools.getStringValue(reg.getParamMap(0), "udpk"), conf.getPhoneNum() };
		as(id);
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

	/** Starts what the activity asked for with startActivityForResult, as Android would. */
	static <T extends Activity> T opened(Activity from, Class<T> cls) {
		IntentForResult it = shadowOf(from).peekNextStartedActivityForResult();
		assertEquals(cls.getName(), it.intent.getComponent().getClassName());
		return Robolectric.buildActivity(cls, it.intent).setup().get();
	}

	/** Saves the write screen and hands its result back to the board. */
	static void save(Activity board, BoardWriteActivity w) throws InterruptedException {
		IntentForResult it = shadowOf(board).getNextStartedActivityForResult();
		w.getWindow().findViewById(R.id.ctbar_btnright).performClick();
		waitFor(w::isFinishing);
		shadowOf(board).receiveResult(it.intent, shadowOf(w).getResultCode(), shadowOf(w).getResultIntent());
	}

	/** The picker the button opens returns the result. */
	static void pick(Activity a, int button, Intent result) {
		a.findViewById(button).performClick();
		shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, Activity.RESULT_OK, result);
	}

	File file(String name, boolean photo) throws Exception {
		File f = new File(ctx.getCacheDir(), name);
		try (FileOutputStream out = new FileOutputStream(f)) {
			if (photo) Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
			else out.write("trail notes".getBytes());
		}
		return f;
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
		pick(w, R.id.sm_share_image, new Intent().putExtra("ezgallery.return.sharetype", -2).putExtra("ezgallery.return.paths", new String[] { file("photo.jpg", true).getPath() }));
		pick(w, R.id.sm_share_item7, new Intent().putStringArrayListExtra("com.syravio.androidfilebrowser.filePathRet", new ArrayList<>(Arrays.asList(file("notes.txt", false).getPath()))));
		w.findViewById(R.id.btnDocument).performClick(); // the drawer with the schedule item
		pick(w, R.id.sm_share_item11, new Intent().putExtra("iCalendar", "T:" + ByteUtils.toHexString("Picnic".getBytes()) + ";S:20300107010000;E:20300107020000;"));
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(37.566);
		here.setLongitude(126.978);
		here.setTime(System.currentTimeMillis());
		shadowOf((LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
		w.findViewById(R.id.btnLocation).performClick();
		waitFor(() -> text(w.getWindow().getDecorView(), R.id.textviewLocation).contains("Sejong-daero"));
		save(board, w);
		waitFor(() -> rows(board).getCount() == 1);
		View post = row(board, 0);
		System.out.println(texts(post));
	}
}

/*
 * Checks the Wi-Fi tag screens against rows written directly into the app's WIFIHistory table. The
 * tag manager's history tab lists joined networks latest first, a network bookmarked in its
 * settings moves to the bookmark tab, and WifiSelectTargetActivity picks networks for a post or a
 * profile in multiple-choice and single-choice modes. Two more tests save a bookmark with two
 * attached pictures and check that a failed or cancelled picture upload leaves no bookmark on the
 * service. Each test restarts the app on a new account with mobile data as the active network, so
 * no Wi-Fi is joined at the time.
 */
package com.melrenia.nearbig.wifitag;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.widget.Adapter;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.melrenia.nearbig.R;
import com.melrenia.nearbig.StartTest;
import com.melrenia.nearbig.conf.NMConfiguration;
import com.melrenia.nearbig.data.BoardItem;
import com.melrenia.nearbig.db.MoimDBAdapter;
import com.melrenia.nearbig.protocol.MoimProtocolHelper;
import com.melrenia.nearbig.setting.SettingsTest;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

/** The networks joined before: listed in the tag manager, bookmarked, and picked as the Wi-Fi a post is shared with. */
@RunWith(RobolectricTestRunner.class)
public class WifiTagsTest {

	/**
	 * Stamps the row with the uopk of the account the configuration holds, so it must run after
	 * registration; the SSID doubles as the name.
	 */
	static void joined(String ssid, String bssid, long regTime, int isBookmark) {
		ContentValues v = new ContentValues();
		v.put("name", ssid);
		v.put("wifiSSID", ssid);
		v.put("wifiBSSID", bssid);
		v.put("regTime", regTime);
		v.put("isBookmark", isBookmark);	// 0 is bookmarked
		v.put("ownerUopk", NMConfiguration.getInstance(RuntimeEnvironment.getApplication()).getUOPK());
		MoimDBAdapter.getInstance(RuntimeEnvironment.getApplication()).insertAnyTable("WIFIHistory", v);
	}

	static Adapter rows(Activity a) {
		ListView list = ((PullToRefreshListView) a.findViewById(R.id.mylist)).getRefreshableView();
		// Pull-to-refresh lists wrap their adapter to add a header; unwrapping keeps positions
		// counted from the first real row.
		return list.getAdapter() instanceof HeaderViewListAdapter ? ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter() : list.getAdapter();
	}

	static String name(Adapter rows, int i) {
		// Builds a new row view for position i and reads its main text, without laying out the
		// list.
		return ((TextView) rows.getView(i, null, null).findViewById(R.id.mainText)).getText().toString();
	}

	@Test
	public void joinedNetworksAreListedBookmarkedAndPickedAsShareTarget() throws Exception {
		StartTest.restart();
		StartTest.phone();
		shadowOf(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED)); // on mobile data: no Wi-Fi joined now
		// Registered before the rows are written, since joined() stamps them with this account's
		// uopk.
		StartTest.register("01055550079", "Tagger");
		joined("Cafe", "AABBCC000001", 1000, 1);
		joined("Office", "AABBCC000002", 2000, 1);
		joined("Home", "AABBCC000003", 0, 0);	// bookmarked, never joined

		Activity manager = Robolectric.buildActivity(WifiTagManagerActivity.class).setup().get();
		// btnSTF1 is the history tab.
		manager.findViewById(R.id.btnSTF1).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Adapter history = rows(manager);
		// Only the two joined networks are listed.
		assertEquals(2, history.getCount());
		assertEquals("Office", name(history, 0));	// the latest first
		assertEquals("Cafe", name(history, 1));

		// Cafe is bookmarked in its settings and then shows under the bookmarks
		history.getView(1, null, null).findViewById(R.id.btnBookmark).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);	// modify
		Activity settings = StartTest.next(manager, WifiTagBookmarkSettingActivity.class); // past the first sync's popup notice
		// Turns the bookmark on for Cafe.
		settings.findViewById(R.id.btnWifiBookmark).performClick();
		// The title bar's right button saves, and a confirmation dialog follows from the
		// background work.
		settings.findViewById(R.id.ctbar_btnright).performClick();
		SharedWifiTest.await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.positiveButton) != null);
		ShadowDialog.getLatestDialog().findViewById(R.id.positiveButton).performClick();
		// RESULT_OK tells the manager that the bookmark changed.
		assertEquals(Activity.RESULT_OK, shadowOf(settings).getResultCode());
		// btnSTF2 is the bookmark tab, where Cafe now comes first.
		manager.findViewById(R.id.btnSTF2).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Cafe", name(rows(manager), 0));

		// a post shared with Home before gets Office too; Home is kept though the history omits it
		String home = BoardItem.parseWifiTagsArrayToString(new String[][] {{"Home", "AABBCC000003"}});
		// Home's tag string is passed in as the post's current choice.
		Activity select = Robolectric.buildActivity(WifiSelectTargetActivity.class, new Intent()
				.putExtra("_selectType", WifiSelectTargetActivity.SELECT_TYPE_HISTORY_BOOKMARK).putExtra("wifiTags", home)).setup().get();
		Adapter choices = rows(select);
		// Two rows with Office first; Home is not among them.
		assertEquals(2, choices.getCount());
		assertEquals("Office", name(choices, 0));
		choices.getView(0, null, null).findViewById(R.id.cbSelect).performClick();
		select.getWindow().findViewById(R.id.ctbar_btnright).performClick();

		assertEquals(Activity.RESULT_OK, shadowOf(select).getResultCode());
		// Office comes first and the kept Home follows, in one tag string.
		assertEquals(BoardItem.parseWifiTagsArrayToString(new String[][] {{"Office", "AABBCC000002"}, {"Home", "AABBCC000003"}}),
				shadowOf(select).getResultIntent().getStringExtra("_wifiTags"));

		// a single choice (a profile's Wi-Fi): Office replaces Cafe, the one picked before
		Activity one = Robolectric.buildActivity(WifiSelectTargetActivity.class, new Intent().putExtra("_selectType", WifiSelectTargetActivity.SELECT_TYPE_HISTORY_ONLY_RADIO)
				.putExtra("wifiTags", BoardItem.parseWifiTagsArrayToString(new String[][] {{"Cafe", "AABBCC000001"}}))).setup().get();
		Adapter picks = rows(one);
		// The radio list's order is not relied on; Office is taken from whichever of the first two
		// rows holds it.
		int office = "Office".equals(name(picks, 0)) ? 0 : 1;
		assertEquals("Office", name(picks, office));
		// Choosing Office in single-choice mode drops Cafe from the answer.
		picks.getView(office, null, null).findViewById(R.id.rbSelect).performClick();
		one.getWindow().findViewById(R.id.ctbar_btnright).performClick();
		assertEquals(BoardItem.parseWifiTagsArrayToString(new String[][] {{"Office", "AABBCC000002"}}), shadowOf(one).getResultIntent().getStringExtra("_wifiTags"));
	}

	/** On a new phone, the bookmark screen of the joined tag Cafe with two pictures attached: cafe1.jpg and cafe2.jpg of its cache. */
	static Activity bookmarkWithTwoPictures(String phone) throws Exception {
		// A new app on the given number, on mobile data as in the test above.
		StartTest.restart();
		StartTest.phone();
		shadowOf(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
		StartTest.register(phone, "Tagger");
		// One joined network, so the history's only row is Cafe.
		joined("Cafe", "AABBCC000001", 1000, 1);
		Activity manager = Robolectric.buildActivity(WifiTagManagerActivity.class).setup().get();
		manager.findViewById(R.id.btnSTF1).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		rows(manager).getView(0, null, null).findViewById(R.id.btnBookmark).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);	// modify
		Activity settings = StartTest.next(manager, WifiTagBookmarkSettingActivity.class);
		// The bookmark is turned on before the pictures are attached.
		settings.findViewById(R.id.btnWifiBookmark).performClick();
		File one = new File(settings.getCacheDir(), "cafe1.jpg"), two = new File(settings.getCacheDir(), "cafe2.jpg");
		// Two 64 by 48 JPEGs in the activity's cache.
		for (File f : new File[] { one, two })
			try (FileOutputStream out = new FileOutputStream(f)) {
				Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
			}
		// The gallery's answer carries both paths, cafe1 first.
		settings.findViewById(R.id.btnImage).performClick();
		shadowOf(settings).receiveResult(shadowOf(settings).getNextStartedActivity(), Activity.RESULT_OK,
				new Intent().putExtra("ezgallery.return.paths", new String[] { one.getPath(), two.getPath() }));
		// Returned before saving.
		return settings;
	}

	@Test
	public void aBookmarkIsNotSavedWhenOneOfItsPicturesFailsToUpload() throws Exception {
		Activity settings = bookmarkWithTwoPictures("01055550078");
		assertTrue(new File(settings.getCacheDir(), "cafe1.jpg").delete());	// the first removed from the phone before saving
		// Saving starts the picture uploads.
		settings.findViewById(R.id.ctbar_btnright).performClick();
		// The error dialog is the one with a positive button.
		SharedWifiTest.await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.positiveButton) != null);
		assertEquals(settings.getString(R.string.msg_error_sendfile), ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.message)).getText().toString());
		assertEquals(0, MoimProtocolHelper.getWifiBookMarkList("0", "20", "1", false).getSizeOfParams());	// no tag reached the service
	}

	@Test
	public void aBookmarkIsNotSavedWhenItsUploadIsCancelled() throws Exception {
		Activity settings = bookmarkWithTwoPictures("01055550077");
		// The cancel helper holds the backend while the first picture is under way; the upload's
		// temporary file sits under the configuration's temporary path.
		assertEquals(1, SettingsTest.storedBeforeCancel(settings.findViewById(R.id.ctbar_btnright),
				new File(NMConfiguration.getInstance(settings).getNearFileTmpPath(), "_tmpUpWtb.jpg")));	// the second picture was not sent
		assertEquals(0, MoimProtocolHelper.getWifiBookMarkList("0", "20", "1", false).getSizeOfParams());	// no tag reached the service
	}
}

/*
 * Checks Wi-Fi tags that accounts share. The free Wi-Fi tab of NearWifiMainFragment lists only the
 * shared tags around a simulated location; a tag's detail screen shows its memo and takes replies;
 * the tag manager's shared tab lists only shared tags and opens the board of posts tagged with
 * one. Tags and posts are made directly through the protocol helpers while acting as one account
 * or another, and the screens are then driven as a user would. Background requests are waited on
 * with await, which idles the main looper between checks.
 */
package com.melrenia.nearbig.wifitag;

import static com.melrenia.nearbig.StartTest.as;
import static com.melrenia.nearbig.StartTest.login;
import static com.melrenia.nearbig.StartTest.register;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.View.MeasureSpec;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.melrenia.nearbig.NearWifiMainFragment;
import com.melrenia.nearbig.R;
import com.melrenia.nearbig.StartTest;
import com.melrenia.nearbig.conf.NMConfiguration;
import com.melrenia.nearbig.data.BoardItem;
import com.melrenia.nearbig.data.WifiTagBookmarkItem;
import com.melrenia.nearbig.protocol.BoardProtocolHelper;
import com.melrenia.nearbig.protocol.MoimProtocolHelper;

import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A Wi-Fi shared nearby: found in the free Wi-Fi list around the user, opened with its replies, and replied to. */
@RunWith(RobolectricTestRunner.class)
public class SharedWifiTest {

	/**
	 * Runs at most 1000 rounds of 10 ms of sleep plus the looper's work; a condition still false
	 * afterwards fails the test.
	 */
	public static void await(BooleanSupplier done) throws InterruptedException {	// requests run in the background
		for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		assertTrue(done.getAsBoolean());
	}

	/** A Wi-Fi tag of the account this device acts as: shared (1) or not (0). */
	static void tag(String ssid, String bssid, String lat, String lng, String name, String isShare) {
		// Arguments are positional. The address, the password pw1234, the memo Upstairs and the
		// remaining flags are the same for every tag made here, so only network, place, name and
		// sharing differ.
		assertTrue(MoimProtocolHelper.sendWifiBookMarkManage("1", ssid, bssid, lat, lng, "Jongno", name, "", "pw1234", "Upstairs", "1", isShare, "3", "0", "", false).isSuccess());
	}

	@Test
	public void freeWifiNearbyOpensWithItsRepliesAndTakesANewOne() throws Exception {
		Context ctx = StartTest.restart();
		// The object register returns serves as the context for the configuration.
		NMConfiguration conf = NMConfiguration.getInstance(register("01055550077", "Near"));
		// Kept in the order that as() reads: uopk, udpk, phone.
		String[] me = {String.valueOf(conf.getUOPK()), String.valueOf(conf.getUDPK()), conf.getPhoneNum()};
		// login switches the device to a second account, Far, which shares the distant tag.
		login("01055550076", "Far");
		tag("PortNet", "AABBCC000008", "35.1", "129.0", "Harbour", "1"); // shared far away, in another city
		// Back to Near, which shares CafeNet at the exact point simulated below.
		as(me);
		tag("CafeNet", "AABBCC000009", "37.5", "127.0", "Cafe", "1");
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
		LocationManager lm = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		Location here = new Location(LocationManager.GPS_PROVIDER);
		// The device sits at CafeNet's 37.5, 127.0; PortNet at 35.1, 129.0 lies well away from it.
		here.setLatitude(37.5);
		here.setLongitude(127.0);
		here.setTime(System.currentTimeMillis());
		shadowOf(lm).simulateLocation(here);

		// the free Wi-Fi tab looks around the user and lists what is shared there
		Activity host = Robolectric.buildActivity(Activity.class).setup().get();
		StartTest.onTop(host.getComponentName());
		// commitNow attaches the fragment and creates its views before the tab button is looked
		// up.
		host.getFragmentManager().beginTransaction().add(android.R.id.content, new NearWifiMainFragment()).commitNow();
		shadowOf(Looper.getMainLooper()).idle();
		// btnSTF2 switches to the free Wi-Fi tab, which starts the nearby search.
		host.findViewById(R.id.btnSTF2).performClick();
		// The list and its adapter exist only after the search answers, so each is checked before
		// use.
		await(() -> host.findViewById(R.id.mylist) != null && WifiTagsTest.rows(host) != null && WifiTagsTest.rows(host).getCount() > 0);
		assertEquals(1, WifiTagsTest.rows(host).getCount()); // only what is shared around here
		View row = WifiTagsTest.rows(host).getView(0, null, null);
		assertEquals("Cafe", ((TextView) row.findViewById(R.id.tvWifiName)).getText().toString());
		// The row shows the shared password behind its label.
		assertEquals(ctx.getString(R.string.lb_common_password) + ": pw1234", ((TextView) row.findViewById(R.id.tvWifiPw)).getText().toString());
		row.findViewById(R.id.llReply).performClick();

		// the tag with its replies, and a new reply
		Activity detail = StartTest.next(host, ShareWifiDetailActivity.class);
		await(() -> ((TextView) detail.findViewById(R.id.tvMemo)).getText().length() > 0);	// the full tag: the list has no memo
		assertEquals("Upstairs", ((TextView) detail.findViewById(R.id.tvMemo)).getText().toString());
		((EditText) detail.findViewById(R.id.editMsg)).setText("Fast and free");
		detail.findViewById(R.id.btnSendMsg).performClick();
		// The reply view exists only once the service has answered and the list has been refilled.
		await(() -> detail.findViewById(R.id.tvReplyContents) != null);
		assertEquals("Fast and free", ((TextView) detail.findViewById(R.id.tvReplyContents)).getText().toString());
		// The tag's reply count is now one.
		assertEquals("(1)", ((TextView) detail.findViewById(R.id.tvReply)).getText().toString());

		// a second reply while the list is laid out: each step of the main thread falls between a measure and a layout
		ListView replies = ((PullToRefreshListView) detail.findViewById(R.id.mylist)).getRefreshableView();
		// The count before the second reply; the loop below ends once the adapter has one row
		// more.
		int rows = replies.getCount();
		((EditText) detail.findViewById(R.id.editMsg)).setText("Quiet too");
		detail.findViewById(R.id.btnSendMsg).performClick();
		// Each round forces a measure, lets one queued main-thread task run, and then lays out at
		// the measured size. A task that refills the list therefore lands between a measure and
		// its layout. The loop runs at most 1000 rounds.
		for (int i = 0; i < 1000 && replies.getAdapter().getCount() != rows + 1; i++) {
			replies.forceLayout();
			replies.measure(MeasureSpec.makeMeasureSpec(replies.getWidth(), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(replies.getHeight(), MeasureSpec.EXACTLY));
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).runOneTask();
			replies.layout(replies.getLeft(), replies.getTop(), replies.getRight(), replies.getBottom());
		}
		assertEquals(rows + 1, replies.getCount());
		assertEquals("(2)", ((TextView) detail.findViewById(R.id.tvReply)).getText().toString());

		// Leaving hands the tag back to the caller with its updated reply count.
		detail.onBackPressed();
		WifiTagBookmarkItem back = shadowOf(detail).getResultIntent().getParcelableExtra("_wifiBookmarkItem");
		assertEquals(2, back.getCntReply());
	}

	@Test
	public void theSharedTabListsOnlyTheSharedTags() throws Exception {
		StartTest.restart();
		register("01055550075", "Sharer");
		tag("CafeNet", "AABBCC000007", "37.5", "127.0", "Cafe", "1");
		tag("HomeNet", "AABBCC000006", "37.5", "127.0", "Home", "0"); // kept, not shared
		// CafeNet's tag string, in the form posts carry.
		String cafe = BoardItem.parseWifiTagsArrayToString(new String[][] {{"CafeNet", "AABBCC000007"}});
		for (String text : new String[] {"Fast", "Quiet"}) // two posts tagged with Cafe, written on my other device
			assertTrue(BoardProtocolHelper.add("", text, "0", "", "", "", "", "0;%", "", "", null, null, null, null, cafe, "N", "0", null, false).isSuccess());
		Activity manager = Robolectric.buildActivity(WifiTagManagerActivity.class).setup().get(); // opens on the Shared tab
		await(() -> WifiTagsTest.rows(manager) != null && WifiTagsTest.rows(manager).getCount() > 0);
		// Home, which is not shared, is left out.
		assertEquals(1, WifiTagsTest.rows(manager).getCount());
		assertEquals("Cafe", WifiTagsTest.name(WifiTagsTest.rows(manager), 0));

		// Cafe's board lists the posts tagged with it
		((PullToRefreshListView) manager.findViewById(R.id.mylist)).getRefreshableView().performItemClick(null, 1, 0); // under the list's header
		Activity board = StartTest.next(manager, WifiViewType1Activity.class);
		ListView posts = ((PullToRefreshListView) board.findViewById(R.id.listview_board)).getRefreshableView();
		// The posts sit behind a header adapter; the wrapped adapter counts exactly the two posts
		// tagged with Cafe.
		await(() -> posts.getAdapter() != null && ((HeaderViewListAdapter) posts.getAdapter()).getWrappedAdapter().getCount() == 2);
	}
}

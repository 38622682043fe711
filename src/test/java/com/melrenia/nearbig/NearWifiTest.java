/*
 * Drives two Robolectric scenarios around Wi-Fi: a screen that shows the network the shadowed
 * WifiManager reports, and a shared network tag whose connect button joins a network found in a
 * faked scan, plus a board tied to one Wi-Fi's SSID and BSSID. The static onWifi puts the device
 * on a given network and is also what StartTest.phone() calls to put every registered phone on
 * MyWifi. Both tests first call StartTest.restart(), then register or log in, so they depend on
 * the backend and singletons it resets.
 */
package com.melrenia.nearbig;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.melrenia.nearbig.data.BoardItem;
import com.melrenia.nearbig.data.WifiTagBookmarkItem;
import com.melrenia.nearbig.protocol.BoardProtocolHelper;
import com.melrenia.nearbig.wifitag.ShareWifiDetailActivity;
import com.melrenia.nearbig.wifitag.WifiViewType1Activity;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowWifiInfo;

/** The nearby Wi-Fi screen on the network the device is on, and joining a shared network that a scan finds. */
@RunWith(RobolectricTestRunner.class)
public class NearWifiTest {

	/**
	 * Makes the device look connected to the named network: the WifiManager's connection info
	 * carries the SSID and BSSID, and one CONNECTED Wi-Fi NetworkInfo is set both as the active
	 * network and as the TYPE_WIFI entry, so code asking either way sees Wi-Fi up. A later call
	 * replaces the earlier network, which the join loop below relies on.
	 */
	static void onWifi(Context ctx, String ssid, String bssid) {
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setSSID(ssid);
		shadowOf(info).setBSSID(bssid);
		shadowOf((WifiManager) ctx.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
		NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
		ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(wifi);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
	}

	@Test
	public void connectTabShowsTheNetworkAndAScannedOneIsJoined() throws Exception {
		// register() calls phone(), which already puts the device on MyWifi, so the onWifi call
		// after it replaces that network with HomeNet.
		Context ctx = StartTest.restart();
		StartTest.register("01055550078", "Near");
		onWifi(ctx, "HomeNet", "aa:bb:cc:00:00:01");
		StartTest.onTop(new ComponentName(ctx, NearWifiSearchActivity.class));	// the screen is on top
		Activity near = Robolectric.buildActivity(NearWifiSearchActivity.class, new Intent().putExtra("_execMode", 202).putExtra("_isPopup", true)).setup().get();
		// Clicking btnSTF1 may post work to the main thread; idling the looper runs it before the
		// name field is read, and the field must then hold the SSID onWifi set.
		near.findViewById(R.id.btnSTF1).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("HomeNet", ((TextView) near.findViewById(R.id.tvWifiName)).getText().toString());

		// a shared CafeNet tag: its connect button scans, saves the network with its password and joins it
		WifiManager wm = (WifiManager) ctx.getSystemService(Context.WIFI_SERVICE);
		// The scan writes the BSSID in lowercase with colons, while the tag below keeps the same
		// address as twelve uppercase hex digits without separators.
		shadowOf(wm).setScanResults(Arrays.asList(ShadowScanResult.newInstance("CafeNet", "aa:bb:cc:00:00:09", "[WPA2-PSK-CCMP][ESS]", -50, 2412)));
		WifiTagBookmarkItem cafe = new WifiTagBookmarkItem();
		cafe.setName("Cafe");
		cafe.setWifiSSID("CafeNet");
		cafe.setWifiBSSID("AABBCC000009");
		cafe.setWifiPw("pw1234");
		// The tag travels to the detail screen as the _wifiBookmarkItem extra, carrying the
		// password the saved configuration must end up with.
		Activity tag = Robolectric.buildActivity(ShareWifiDetailActivity.class, new Intent().putExtra("_wifiBookmarkItem", cafe)).setup().get();
		tag.findViewById(R.id.btnWifiConn).performClick();
		Dialog done = null;
		// Polls at most 1000 rounds with a 10 ms sleep after each, about 10 s: each round drains
		// the main looper, and once the app has enabled a network the device is switched to
		// CafeNet. The loop ends at the first dialog that has a message view.
		for (int i = 0; i < 1000 && done == null; i++, Thread.sleep(10)) {
			shadowOf(Looper.getMainLooper()).idle();
			if (shadowOf(wm).getLastEnabledNetwork() != null) onWifi(ctx, "CafeNet", "aa:bb:cc:00:00:09");	// the device joins
			Dialog d = ShadowDialog.getLatestDialog();
			if (d != null && d.findViewById(R.id.message) != null) done = d;
		}
		assertNotNull(done);
		assertEquals(ctx.getString(R.string.msg_success_conn_wifi), ((TextView) done.findViewById(R.id.message)).getText().toString());
		// Reads the first configured network; SSID and key are stored wrapped in double quotes,
		// the WifiConfiguration form for a text SSID and passphrase.
		WifiConfiguration saved = wm.getConfiguredNetworks().get(0);
		assertEquals("\"CafeNet\"", saved.SSID);
		assertEquals("\"pw1234\"", saved.preSharedKey);
	}

	@Test
	public void theWifisBoardShowsWhatAnotherUserThereWroteForAll() throws Exception {
		StartTest.restart();
		// me() is read right after register so the first account can be restored once login() has
		// switched the device to the writer.
		StartTest.register("01055550079", "Guest"); // on MyWifi (StartTest.phone)
		String[] me = StartTest.me();
		StartTest.login("01055550080", "Writer");
		// The board target for one Wi-Fi, built from the pair of SSID and tag-form BSSID;
		// register's phone() put this device on that same network.
		String here = BoardItem.parseWifiTagsArrayToString(new String[][] {{"MyWifi", "AABBCC000099"}});
		// Each post is written through the protocol as the second account, and each call must
		// report success.
		for (String text : new String[] {"Fast", "Quiet"}) // written on the Wi-Fi's board, for everyone
			assertTrue(BoardProtocolHelper.add("", text, "0", "", "", "", "", "0;%", "", "", null, null, null, null, here, "N", "0", null, false).isSuccess());
		// Back to the registered account, so the board is read by a user other than the writer.
		StartTest.as(me);
		Activity board = Robolectric.buildActivity(WifiViewType1Activity.class, new Intent().putExtra("_execMode", 701)
				.putExtra("wifi_SSID", "MyWifi").putExtra("wifi_BSSID", "AABBCC000099").putExtra("_isPopup", true)).setup().get();
		ListView posts = ((PullToRefreshListView) board.findViewById(R.id.listview_board)).getRefreshableView();
		// The adapter is wrapped because the pull-to-refresh list adds a header; the wait passes
		// once the wrapped adapter holds exactly two rows, one per post, and await fails after 400
		// rounds.
		StartTest.await(() -> posts.getAdapter() != null && ((HeaderViewListAdapter) posts.getAdapter()).getWrappedAdapter().getCount() == 2);
	}
}

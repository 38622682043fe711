/*
 * Exercises the app's background parts on a fresh install: the polling service that MoimReceiver
 * keeps running, GCM registration and push handling, MoimService's battery and download receivers,
 * presence registration and queries, and the one-shot Wi-Fi scan receiver. Setup registers this
 * phone's user and a second account as if on another phone, then switches back with StartTest.as.
 * It also drains the service starts the app made itself, so each test sees only the starts it
 * causes. Asynchronous results are checked with SettingsTest.await. Any MoimService a test builds
 * is kept in service and destroyed after the test.
 */
package com.melrenia.nearbig.service;

import static com.melrenia.nearbig.setting.SettingsTest.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;

import com.google.android.gcm.GCMBaseIntentService;
import com.google.android.gcm.GCMRegistrar;
import com.melrenia.nearbig.GCMIntentService;
import com.melrenia.nearbig.StartTest;
import com.melrenia.nearbig.conf.NMConfiguration;
import com.melrenia.nearbig.db.MoimDBAdapter;
import com.melrenia.nearbig.manager.PresenceManager;
import com.melrenia.nearbig.setting.SettingsTest;
import com.melrenia.util.AndroidTools;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDownloadManager;

/** The background: the polling service, push messages and the receivers, against the backend replacement. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundTest {
	Context ctx;
	NotificationManager nm;
	/**
	 * Account arrays from the test helpers. Index 1 is parsed as a long and used as the user's key
	 * for presence lookups.
	 */
	String[] me, other;
	/**
	 * Set only by tests that build MoimService, so tearDown can destroy it.
	 */
	ServiceController<MoimService> service;

	@Before
	public void setUp() throws Exception {
		ctx = StartTest.restart();
		// Same pattern as elsewhere: "0107" plus a seven-digit number from 1000000 to 9999998, so
		// every run makes a new account.
		StartTest.leave(StartTest.register("0107" + (1000000 + new java.util.Random().nextInt(8999999)), "Me")); // then leaves the app
		me = StartTest.me();
		other = SettingsTest.register(); // on another phone
		StartTest.as(me);
		while (shadowOf((android.app.Application) ctx).getNextStartedService() != null); // what the main screen started
		nm = ctx.getSystemService(NotificationManager.class);
	}

	@After
	public void tearDown() {
		if (service != null) service.destroy();
	}

	/**
	 * Both parts must hold: the group row has reached the local database, and the pending-group
	 * notification has been posted.
	 */
	boolean invitedTo(String title) {
		Cursor c = MoimDBAdapter.getInstance(ctx).getDatabase().rawQuery("select _id from Moim where title=?", new String[] { title });
		boolean in = c.getCount() > 0;
		c.close();
		return in && shadowOf(nm).getNotification(AndroidTools.DEF_PENDING_MOIM_ID) != null;
	}

	@Test
	public void theServicePollsTheServerAndAnInvitationBecomesANotification() throws Exception {
		SettingsTest.invite(other, me, "Hiking");
		ctx.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)); // MoimReceiver keeps the service running
		// Idled so the broadcast is delivered and the receiver queues its service start before
		// StartTest.service runs it.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		StartTest.service(); // the one MoimReceiver started
		await(() -> invitedTo("Hiking")); // polled (UDP), synced and notified
	}

	@Test
	public void aPushMessageSyncsAndNotifiesAndRegistrationStoresTheDeviceToken() throws Exception {
		// checkManifest runs first, as the app does before registering.
		GCMRegistrar.checkManifest(ctx); // as NeMoimActivity.initConfigure
		GCMRegistrar.register(ctx, "YOUR_GCM_SENDER_ID");
		// The registration result arrives as a start of GCMIntentService; running it stores the
		// token the app keeps in NMConfiguration.
		deliverToGcmService();
		assertEquals(GCMRegistrar.getRegistrationId(ctx), NMConfiguration.getInstance(ctx).getDeviceToken());

		SettingsTest.invite(other, me, "Picnic");
		// A RECEIVE intent with "s" set to "M", handed to the app's GCM service the way the
		// library does.
		GCMBaseIntentService.runIntentInService(ctx, new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("s", "M"),
				GCMIntentService.class.getName());
		deliverToGcmService();
		await(() -> invitedTo("Picnic"));
	}

	/**
	 * Runs the next queued service start, which must target GCMIntentService. If nothing was
	 * queued, getNextStartedService returns null and the getComponent call throws.
	 */
	void deliverToGcmService() {
		Intent it = shadowOf((android.app.Application) ctx).getNextStartedService();
		assertEquals(GCMIntentService.class.getName(), it.getComponent().getClassName());
		Robolectric.buildService(GCMIntentService.class, it).create().startCommand(0, 1);
	}

	@Test
	public void lowBatteryStopsUploadsAndAFinishedDownloadIsRecorded() throws Exception {
		DownloadManager dm = ctx.getSystemService(DownloadManager.class);
		// The URL is never fetched. The shadow's status set just below is what a later status
		// query reports.
		DownloadManager.Request req = new DownloadManager.Request(Uri.parse("http://127.0.0.1/f.jpg"))
				.setDestinationUri(Uri.fromFile(new java.io.File(ctx.getCacheDir(), "f.jpg")));
		// The id returned here links the download to the SHistory row and to the completion
		// broadcast.
		long id = dm.enqueue(req);
		((ShadowDownloadManager.ShadowRequest) Shadow.extract(req)).setStatus(DownloadManager.STATUS_SUCCESSFUL);
		ContentValues v = new ContentValues();
		v.put("sgseq", id);
		v.put("updown", 0);
		// updown 0 and status 0 describe a waiting upload (per the comment) that the low-battery
		// handling acts on.
		v.put("status", 0); // an upload waiting
		MoimDBAdapter.getInstance(ctx).insertAnyTable("SHistory", v);

		// Only created, not started; creating it registers the receivers this test broadcasts to.
		service = Robolectric.buildService(MoimService.class).create(); // registers the battery monitor
		// Level 5 of scale 100 is 5 percent while discharging.
		ctx.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 5)
				.putExtra(BatteryManager.EXTRA_SCALE, 100).putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_DISCHARGING));
		await(() -> shadowOf(nm).getNotification(AndroidTools.DEF_SFUPLOAD_STOP_ID) != null);

		ctx.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
		await(() -> {
			Cursor c = MoimDBAdapter.getInstance(ctx).getDatabase().rawQuery("select status from SHistory where sgseq=" + id, null);
			// STATUS_SUCCESSFUL is 8, so a recorded download has status 28.
			boolean done = c.moveToFirst() && c.getInt(0) == DownloadManager.STATUS_SUCCESSFUL + 20;
			c.close();
			return done;
		});
	}

	@Test
	public void aPresenceQueryKeepsEveryUserAndTheNextRegistrationGetsItsOwnReply() throws Exception {
		PresenceManager pm = PresenceManager.getInstance(ctx);
		String[][] users = { me, other, SettingsTest.register(), SettingsTest.register(), SettingsTest.register(), SettingsTest.register() };
		StringBuilder query = new StringBuilder();
		// Each user is made current in turn and registers; resetInfo clears the manager's stored
		// state first.
		for (String[] u : users) { // each phone registers where it can be reached
			StartTest.as(u);
			pm.resetInfo();
			pm.registeMyPresenceInfo(true);
			// The query is the users' keys in hex joined by ";", e.g. keys 26 and 255 give
			// "1a;ff".
			query.append(query.length() > 0 ? ";" : "").append(Long.toHexString(Long.parseLong(u[1])));
		}
		StartTest.as(me);
		pm.resetInfo();
		pm.queryUsers(query.toString()); // what MoimService runs for a presence job (402)
		// Every one of the six users must get a record from the single query.
		for (String[] u : users) assertNotNull(u[1], pm.getPRSInfo(Long.parseLong(u[1])));
		pm.registeMyPresenceInfo(true); // answered with "O", not a record left over from the query
		assertFalse(pm.needRetryRegisteMyPresenceInfo());
		pm.queryUsers(Long.toHexString(Long.parseLong(me[1]))); // the punch id others are handed for this phone
		// The punch id handed out for this phone must be the manager's own.
		assertEquals(pm.getPRSInfo(Long.parseLong(me[1])).getPunchID(), pm.getPunchID()); // the one PunchClient logs in with
	}

	@Test
	public void aWifiScanIsHandedOverOnce() throws Exception {
		@SuppressWarnings("unchecked")
		List<ScanResult>[] got = new List[1];
		// An empty list is enough; the test checks how often the list is handed over, not what it
		// holds.
		shadowOf(ctx.getSystemService(WifiManager.class)).setScanResults(new java.util.ArrayList<ScanResult>());
		ctx.registerReceiver(new WifiScanReceiver(l -> got[0] = l), new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
		ctx.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
		await(() -> got[0] != null);
		// Cleared so a second handover would show up as non-null.
		got[0] = null;
		ctx.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertNull(got[0]); // it unregistered itself
	}
}

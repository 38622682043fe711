package com.melrenia.nearbig;

import static android.Manifest.permission.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.net.DhcpInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.provider.CalendarContract;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TabHost;
import android.widget.TextView;

import com.melrenia.nearbig.auth.*;
import com.melrenia.nearbig.conf.NMConfiguration;
import com.melrenia.nearbig.db.MoimDBAdapter;
import com.melrenia.nearbig.manager.*;
import com.melrenia.nearbig.protocol.MoimProtocolHelper;
import com.melrenia.nearbig.protocol.ProtocolTools;
import com.melrenia.util.ByteUtils;
import com.melrenia.nearbig.service.MoimService;
import com.melrenia.nearbig.worker.DoChatNetWorker;
import com.melrenia.nearbig.worker.DoJiinNetWorker;
import com.melrenia.nearbig.worker.DoMoimFirstTasker;
import com.melrenia.nearbig.worker.DoMoimNetWorker;
import com.melrenia.util.PropertyUtil;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import host.PhoneCalendar;
import host.PhoneContacts;
import host.PhoneGeocoder;
import host.PhoneMedia;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowStatFs;

/** Start and log-in jobs, driven from the launcher against the backend replacement. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
	@Before
	public void setUp() throws Exception {
		restart();
	}

	/** A fresh start of the app: its singletons let go of the earlier test's context and database. */
	public static Application restart() throws Exception {
		backend.Backend.start();
		if (MoimService.getInstance() != null) MoimService.getInstance().setStopRun(); // the earlier app's service and tasks end with it
		for (Class<?> c : new Class<?>[] { NMConfiguration.class, MoimDBAdapter.class, PropertyUtil.class, MoimDataManager.class,
				JiinDataManager.class, ChatDataManager.class, PresenceManager.class, NeMoimActivity.class, MoimListFragment.class, BannerManager.class,
				MoimService.class, DoMoimFirstTasker.class, DoMoimNetWorker.class, DoJiinNetWorker.class, DoChatNetWorker.class })
			for (Field f : c.getDeclaredFields())
				if (f.getType() == c && Modifier.isStatic(f.getModifiers())) {
					f.setAccessible(true);
					if (f.get(null) instanceof MoimDBAdapter) ((MoimDBAdapter) f.get(null)).close();
					f.set(null, null);
				}
		Field working = DoMoimFirstTasker.class.getDeclaredField("_bImWorking"); // no first sync runs in a new process
		working.setAccessible(true);
		working.set(null, false);
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(android.Manifest.permission.READ_PHONE_STATE); // the user allowed it
		return app;
	}

	/** The phone's part that Robolectric lacks (stubs/host): its address book and call log, calendar, media store, one Google account,
	 * a last known place, free storage, and its Wi-Fi (MyWifi) with this machine's address. */
	public static void phone() {
		Application app = RuntimeEnvironment.getApplication();
		if (ShadowContentResolver.getProvider(ContactsContract.AUTHORITY_URI) != null) return; // in place already
		shadowOf(app).grantPermissions(READ_CONTACTS, WRITE_CONTACTS, READ_CALL_LOG, GET_ACCOUNTS, ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION,
				READ_CALENDAR, WRITE_CALENDAR, READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE);
		ShadowContentResolver.registerProviderInternal(CallLog.AUTHORITY, Robolectric.setupContentProvider(PhoneContacts.class, ContactsContract.AUTHORITY));
		Robolectric.setupContentProvider(PhoneCalendar.class, CalendarContract.AUTHORITY);
		Robolectric.setupContentProvider(PhoneMedia.class, MediaStore.AUTHORITY);
		ShadowStatFs.registerStats("/", 1 << 20, 1 << 19, 1 << 19); // 2 GB of 4 free
		NearWifiTest.onWifi(app, "MyWifi", "aa:bb:cc:00:00:99");
		DhcpInfo dhcp = new DhcpInfo();
		dhcp.ipAddress = 0x0100007F; // 127.0.0.1
		dhcp.netmask = 0x000000FF;
		shadowOf(app.getSystemService(WifiManager.class)).setDhcpInfo(dhcp);
		shadowOf(AccountManager.get(app)).addAuthenticator("com.google");
		shadowOf(AccountManager.get(app)).addAccount(new Account("moim.user@gmail.com", "com.google"));
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(PhoneGeocoder.HOME[0]);
		here.setLongitude(PhoneGeocoder.HOME[1]);
		here.setTime(System.currentTimeMillis()); // a phone's fix always has its time
		shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(here);
	}

	/** This phone's user registers through the screens from the launcher; returns the main screen once the app's own first sync is done. */
	public static NeMoimActivity register(String phone, String name) throws Exception {
		phone();
		Activity a = Robolectric.buildActivity(NeMoimActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
		for (Intent it; (it = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null;) // Android runs the service the
			if (it.getComponent().getClassName().equals(GCMIntentService.class.getName())) // launcher starts: GCM hands the app its device token
				Robolectric.buildService(GCMIntentService.class, it).create().startCommand(0, 1);
		a = next(a, AuthMain.class);
		((EditText) a.findViewById(R.id.edPhone)).setText(phone);
		a.findViewById(R.id.btnNewUser).performClick();
		a = next(a, AuthTerms.class);
		((CheckBox) a.findViewById(R.id.cbAG1)).setChecked(true);
		((CheckBox) a.findViewById(R.id.cbAG2)).setChecked(true);
		a.findViewById(R.id.btnNext).performClick();
		a = next(a, AuthCertNum.class);
		String out = NMConfiguration.getInstance(a).getPhoneCountryNum();
		await(() -> backend.Backend.lastMessageTo(out) != null);
		((EditText) a.findViewById(R.id.edtCertNum)).setText(backend.Backend.lastMessageTo(out));
		a.findViewById(R.id.btnNext).performClick();
		a = next(a, AuthAskRegister.class);
		((EditText) a.findViewById(R.id.edAuthEmail)).setText(phone + "@mail.test");
		((EditText) a.findViewById(R.id.edAuthPwd)).setText("pw1234");
		a.findViewById(R.id.btnNext).performClick();
		a = next(a, AuthSetProfile.class);
		((EditText) a.findViewById(R.id.et_name)).setText(name);
		a.findViewById(R.id.btnNext).performClick();
		NeMoimActivity main = next(a, NeMoimActivity.class);
		PropertyUtil p = PropertyUtil.getInstance(main);
		await(() -> p.getPropertyInt("firstWorkJob", 0) == 12 && p.getPropertyInt("sync.slow", 0) == 1 && !DoMoimFirstTasker.isWorking());
		return main;
	}

	/** An account made and certified on another phone through the protocol, that this device is now logged in as: {uopk, udpk, phone}. */
	public static String[] login(String phone, String name) {
		NMConfiguration conf = NMConfiguration.getInstance(RuntimeEnvironment.getApplication());
		conf.setScountryCode("1");
		conf.setPhoneNum(phone);
		String out = conf.getPhoneCountryNum();
		assertTrue(MoimProtocolHelper.requestCertNum("0", out, "pw1234", phone + "@mail.test", "1", "0", false).isSuccess());
		Map<?, ?> m = MoimProtocolHelper.registerUser("0", backend.Backend.lastMessageTo(out), out, "pw1234", phone + "@mail.test", "1", "0", "", "0", false).getParamMap(0);
		String[] id = { ProtocolTools.getStringValue(m, "uopk"), ProtocolTools.getStringValue(m, "udpk"), phone };
		as(id);
		assertTrue(MoimProtocolHelper.setProfile("1", ByteUtils.toHexString(name.getBytes()), "N", false).isSuccess());
		return id;
	}

	/** This device's account: {uopk, udpk, phone}. */
	public static String[] me() {
		NMConfiguration conf = NMConfiguration.getInstance(null);
		return new String[] { String.valueOf(conf.getUOPK()), String.valueOf(conf.getUDPK()), conf.getPhoneNum() };
	}

	/** Runs the MoimService that the app started (it polls the server), as Android does: created once, then each start the app asks for
	 * reaches that service while the main looper runs; fails when the starts do not stop. */
	public static MoimService service() {
		for (int round = 0, id = 0; round < 5; round++) {
			boolean started = false;
			for (Intent it; (it = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null;)
				if (it.getComponent().getClassName().equals(MoimService.class.getName())) {
					if (MoimService.getInstance() == null) Robolectric.buildService(MoimService.class, it).create();
					MoimService.getInstance().onStartCommand(it, 0, ++id);
					started = true;
				}
			if (!started && MoimService.getInstance() != null) return MoimService.getInstance();
			ShadowLooper.idleMainLooper();
		}
		throw new AssertionError(MoimService.getInstance() == null ? "the app started no MoimService" : "the app starts MoimService again and again");
	}

	public static void as(String[] id) {
		NMConfiguration conf = NMConfiguration.getInstance(null);
		conf.setUOPK(Long.parseLong(id[0]));
		conf.setUDPK(Long.parseLong(id[1]));
		conf.setPhoneNum(id[2]);
		conf.save();
	}

	/** Runs the main looper while the AsyncTasks work, until the activity asks for the expected screen; starts that screen. */
	public static <T extends Activity> T next(Activity from, Class<T> expected) throws Exception {
		for (int i = 0; i < 400; i++) {
			ShadowLooper.idleMainLooper();
			Intent it = shadowOf(from).getNextStartedActivity();
			if (it != null && it.getComponent() != null && it.getComponent().getClassName().equals(expected.getName())) {
				ActivityController<T> c = Robolectric.buildActivity(expected, it).setup();
				opened.put(c.get(), c);
				return c.get();
			}
			if (it == null) Thread.sleep(50);
		}
		throw new AssertionError(from.getClass().getSimpleName() + " did not open " + expected.getSimpleName());
	}

	static final Map<Activity, ActivityController<?>> opened = new HashMap<>();

	/** The user leaves a screen that next() opened for the home screen: it is paused, stopped and destroyed. */
	public static void leave(Activity a) {
		home();
		opened.remove(a).pause().stop().destroy();
	}

	/** The home screen is on top now. */
	static void home() {
		onTop(new ComponentName("android.home", "android.home.Launcher"));
	}

	/** The screen the user sees now, as the running task's top activity. */
	public static void onTop(ComponentName screen) {
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		task.topActivity = screen;
		shadowOf(RuntimeEnvironment.getApplication().getSystemService(ActivityManager.class)).setTasks(Arrays.asList(task));
	}

	/** A picture a camera app saved in the phone's gallery, a JPEG of the given size: its media store URI. */
	public static Uri galleryPicture(String name, int width, int height) throws Exception {
		ContentValues v = new ContentValues();
		v.put(MediaStore.Images.Media.DISPLAY_NAME, name);
		v.put(MediaStore.Images.Media.RELATIVE_PATH, "DCIM/Camera");
		ContentResolver cr = RuntimeEnvironment.getApplication().getContentResolver();
		Uri picture = cr.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, v);
		try (OutputStream out = cr.openOutputStream(picture)) {
			Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		return picture;
	}

	public static void await(java.util.function.BooleanSupplier done) throws Exception {
		for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(50);
		}
		assertTrue(done.getAsBoolean());
	}

	@Test
	public void firstStartRegistersThenShowsTheTabs() throws Exception {
		NeMoimActivity main = register("01055501234", "First"); // returns once the app's own first sync is done
		assertTrue(NMConfiguration.getInstance(main).getUOPK() > 0);
		assertSame(main, NeMoimActivity.getInstance());
		TabHost tabs = main.findViewById(android.R.id.tabhost);
		assertEquals(5, tabs.getTabWidget().getTabCount()); // the tab bar
		tabs.setCurrentTab(NeMoimActivity.TAB_MOIM);
		int shown = 0;
		for (int i = 0; i < tabs.getTabContentView().getChildCount(); i++)
			if (tabs.getTabContentView().getChildAt(i).getVisibility() == View.VISIBLE) shown++;
		assertEquals(1, shown); // one tab at a time
		assertEquals(View.VISIBLE, main.findViewById(R.id.fragment_group).getVisibility());
	}

	/** The message of the app's dialog (CustomDialog) that the last action brings up. */
	public static String dialogText() throws Exception {
		await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
				&& ShadowDialog.getLatestDialog().findViewById(R.id.message) != null);
		return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.message)).getText().toString();
	}

	@Test
	public void logInWithEmailAfterFindingTheLostPassword() throws Exception {
		// an account made on another phone; this device has logged out (logoutTasker's start view)
		String uopk = login("01055507777", "Lost")[0];
		MoimDBAdapter.getInstance(null).reset();
		NMConfiguration.getInstance(null).reset();
		PropertyUtil.getInstance(RuntimeEnvironment.getApplication()).setProperty("auth.startView", "AuthLoginOnce");

		Activity a = Robolectric.buildActivity(NeMoimActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
		a = next(a, AuthLogin.class);
		((EditText) a.findViewById(R.id.edPhone)).setText("01055507777");
		a.findViewById(R.id.btnLoginEmail).performClick();
		a = next(a, AuthLoginEmail.class);
		a.findViewById(R.id.ivFindPwd).performClick();
		a = next(a, AuthFindPW.class);
		((EditText) a.findViewById(R.id.edAuthEmail)).setText("01055507777@mail.test");
		a.findViewById(R.id.btnNext).performClick();
		assertEquals(a.getString(R.string.msg_send_password_regemail), dialogText());
		String mailed = backend.Backend.lastMessageTo("01055507777@mail.test"); // a new password, now the account's
		assertTrue(mailed.startsWith("Your new password: "));
		String newPwd = mailed.substring("Your new password: ".length());
		ShadowDialog.getLatestDialog().findViewById(R.id.positiveButton).performClick();
		a = next(a, AuthLogin.class);

		a.findViewById(R.id.btnLoginEmail).performClick();
		AuthLoginEmail e = next(a, AuthLoginEmail.class);
		((EditText) e.findViewById(R.id.edAuthEmail)).setText("01055507777@mail.test");
		((EditText) e.findViewById(R.id.edAuthPwd)).setText("pw1234"); // the old password is refused
		ShadowDialog.reset();
		e.findViewById(R.id.btnNext).performClick();
		assertEquals(e.getString(R.string.msg_cena_al_notpassword), dialogText());
		assertEquals("", ((EditText) e.findViewById(R.id.edAuthPwd)).getText().toString());

		((EditText) e.findViewById(R.id.edAuthPwd)).setText(newPwd);
		e.findViewById(R.id.btnNext).performClick();
		String phone = NMConfiguration.getInstance(null).getPhoneCountryNum();
		AuthCertNum c = next(e, AuthCertNum.class);
		((EditText) c.findViewById(R.id.edtCertNum)).setText(backend.Backend.lastMessageTo(phone));
		c.findViewById(R.id.btnNext).performClick();
		a = next(c, NeMoimActivity.class);
		assertEquals(uopk, String.valueOf(NMConfiguration.getInstance(a).getUOPK()));
	}

	static void type(Activity a, int... keys) {
		for (int k : keys) a.findViewById(k).performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300)); // the check runs 200 ms after the fourth digit
	}

	@Test
	public void lockPasswordAskedAgainAfterTheBackground() throws Exception {
		register("01055505000", "Locked");
		NMConfiguration.getInstance(null).setLockStatus(1, "2580");
		ActivityController<NeMoimActivity> main = Robolectric.buildActivity(NeMoimActivity.class, new Intent(Intent.ACTION_MAIN)).setup();
		for (Intent it; (it = shadowOf(main.get()).getNextStartedActivity()) != null;) // the lock was just set: no question yet
			assertNotEquals(PasswordChecker.class.getName(), it.getComponent().getClassName());

		home();
		main.pause().stop(); // the app goes to the background
		assertFalse(NMConfiguration.getInstance(null).isLockChecked());
		main.restart().start().resume();
		PasswordChecker pc = next(main.get(), PasswordChecker.class);
		type(pc, R.id.Button01, R.id.Button01, R.id.Button01, R.id.Button01);
		assertFalse(pc.isFinishing()); // wrong: asked again
		type(pc, R.id.Button02, R.id.Button05, R.id.Button08, R.id.Button00);
		assertTrue(pc.isFinishing());
		assertTrue(NMConfiguration.getInstance(null).isLockChecked());
	}
}

/*
 * Drives the app's settings screens under Robolectric and checks what each change does, both on
 * screen and in the backend replacement, which is read back through the same protocol helpers the
 * app calls. Before each test the app's singletons are reset and a fresh account is registered, so
 * each test starts logged in on its own account. Static helpers switch the account that protocol
 * calls act as, register a second account by SMS certification, and open a group that invites this
 * one. await spins the main looper until a background result shows. Screens are chained by hand:
 * the intent an activity starts is built into the next activity, and that activity's result is fed
 * back with receiveResult.
 */
package com.melrenia.nearbig.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import backend.Backend;

import com.melrenia.app.badge.BadgeTabManager;
import com.melrenia.nearbig.AddrbookSelectActivity;
import com.melrenia.nearbig.NeMoimActivity;
import com.melrenia.nearbig.PasswordChecker;
import com.melrenia.nearbig.R;
import com.melrenia.nearbig.StartTest;
import com.melrenia.nearbig.conf.NMConfiguration;
import com.melrenia.nearbig.db.MoimDBAdapter;
import com.melrenia.nearbig.protocol.MoimProtocolHelper;
import com.melrenia.nearbig.protocol.ProtocolTools;
import com.melrenia.util.ByteUtils;
import com.melrenia.util.EzAddrUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** The settings screens, each through the app's own classes, against the backend replacement. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
	/**
	 * The current password of the account setUp registers; the password and phone tests type it as
	 * the one in force.
	 */
	static final String PW = "pw1234"; // as StartTest.register gives it
	Context ctx;
	NMConfiguration conf;
	/**
	 * The main screen left open by registration; the group test opens its side drawer.
	 */
	NeMoimActivity main;

	@Before
	public void setUp() throws Exception {
		// The reset comes first, so the registration below writes into new singletons rather than
		// into ones left by an earlier test.
		ctx = StartTest.restart();
		// The random part is 1000000 plus 0 to 8999998, so it is always seven digits; for example
		// 1234567 gives 01071234567. Each test therefore gets a number of its own.
		main = StartTest.register("0107" + (1000000 + new Random().nextInt(8999999)), "Me"); // after the app's own first sync
		// Taken after registration, so it holds the new account's keys and phone number.
		conf = NMConfiguration.getInstance(ctx);
	}

	/** The app as after a restart: its singletons let go of the earlier context and state. */
	public static Context restart() throws Exception {
		// For each listed class, every static field whose type is that class itself is cleared,
		// which is where its single instance is kept; other static fields are left as they are.
		for (String n : new String[] { "nearbig.conf.NMConfiguration", "nearbig.db.MoimDBAdapter", "nearbig.manager.MoimDataManager",
				"nearbig.manager.JiinDataManager", "nearbig.manager.ChatDataManager", "nearbig.manager.PresenceManager", "util.PropertyUtil" }) {
			Class<?> c = Class.forName("com.melrenia." + n);
			for (Field f : c.getDeclaredFields())
				if (f.getType() == c && Modifier.isStatic(f.getModifiers())) {
					f.setAccessible(true);
					// The database adapter is closed before it is dropped, so its open database is
					// not left behind.
					if (f.get(null) instanceof MoimDBAdapter) ((MoimDBAdapter) f.get(null)).close();
					f.set(null, null);
				}
		}
		// The Robolectric application becomes the context handed to the app again.
		Context ctx = RuntimeEnvironment.getApplication();
		NeMoimActivity.setContextAss(ctx); // as the running MoimService does
		return ctx;
	}

	/** A new account made on another phone (certified by the SMS the backend sent) that the app is switched to: {uopk, udpk, phone}. */
	public static String[] register() {
		NMConfiguration conf = NMConfiguration.getInstance(null);
		// Uses the same seven-digit random range as setUp, but is set on the configuration so that
		// getPhoneCountryNum can give the number's country form.
		conf.setPhoneNum("0107" + (1000000 + new Random().nextInt(8999999)));
		// out is the number as the backend addresses it; the certification request and the SMS
		// lookup both use this form.
		String out = conf.getPhoneCountryNum();
		assertTrue(MoimProtocolHelper.requestCertNum("2", out, PW, "", "KR", "0", false).isSuccess());
		// Registers with the code from the last message the backend sent to out, as if the user
		// typed it from the SMS.
		Map res = MoimProtocolHelper.registerUser("2", Backend.lastMessageTo(out), out, PW, "", "KR", "0", "", "0", false).getParamMap(0);
		// The order uopk, udpk, phone is the order in which as() reads the array.
		String[] id = { ProtocolTools.getStringValue(res, "uopk"), ProtocolTools.getStringValue(res, "udpk"), conf.getPhoneNum() };
		// From here on the device acts as the new account; callers switch back with as().
		as(id);
		return id;
	}

	/**
	 * Switches the account that every later protocol call acts as, by overwriting the
	 * configuration's keys and phone number.
	 */
	static void as(String[] id) {
		NMConfiguration conf = NMConfiguration.getInstance(null);
		conf.setUOPK(Long.parseLong(id[0]));
		conf.setUDPK(Long.parseLong(id[1]));
		conf.setPhoneNum(id[2]);
		conf.available = true; // as loading a logged-in configuration sets it
	}

	/** The group other opens with me invited; returns its key. */
	public static String invite(String[] other, String[] me, String title) {
		as(other);
		// Made while acting as other. The member string names me by phone number followed by the
		// hex form of the name, and gpk is read from the answer's first parameter map.
		String gpk = ProtocolTools.getStringValue(MoimProtocolHelper.makeNewMoim(title, "", me[2] + ";" + ByteUtils.toHexString("Me".getBytes()) + "%",
				"0", "", "0", "1", "", "", "0", "999", "999", "", "", "", "N", "", false).getParamMap(0), "gpk");
		// The group's pending state is set before switching back; the group test expects the
		// invitation to arrive with the app's next poll.
		assertTrue(MoimProtocolHelper.setPendigMoimState(gpk, "1", false).isSuccess());
		as(me);
		return gpk;
	}

	/** Runs the main looper and waits (40 s at most) until the condition holds. */
	public static void await(BooleanSupplier done) throws Exception {
		// Runs at most 800 rounds of 50 ms, about 40 s. Each round first runs what is queued on
		// the main looper, so results posted from background work are delivered before the next
		// check.
		for (int i = 0; i < 800 && !done.getAsBoolean(); i++) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(50);
		}
		// Checked once more so that a timeout fails the test here.
		assertTrue(done.getAsBoolean());
	}

	static String text(Activity a, int id) {
		return ((TextView) a.getWindow().findViewById(id)).getText().toString();
	}

	static String dialogMessage() {
		Dialog d = ShadowDialog.getLatestDialog();
		// Gives an empty string when no dialog has shown or the latest one has no message view, so
		// await conditions can call equals without a null check.
		return d == null || d.findViewById(R.id.message) == null ? "" : ((TextView) d.findViewById(R.id.message)).getText().toString();
	}

	@Test
	@SuppressWarnings("unchecked")
	public void theMenuOpensEachSettingsScreenUnderItsTitle() throws Exception {
		Activity main = Robolectric.buildActivity(SettingMainActivity.class,
				new Intent().putExtra("_execMode", 900).putExtra("_isPopup", true)).setup().get(); // as NeMoimActivity's menu
		assertEquals(ctx.getString(R.string.lb_common_setting), text(main, R.id.ctbar_btnleft));
		// The menu rows are the first child of the fragment placeholder; getTouchables collects
		// every touchable view in that tree.
		ViewGroup rows = (ViewGroup) ((ViewGroup) main.findViewById(R.id.fragment_place)).getChildAt(0);
		int screens = 0;
		for (View row : rows.getTouchables()) {
			// A CheckBox is itself a TextView, so it is excluded explicitly; only plain text rows
			// are expected to open a screen.
			if (!(row instanceof TextView) || row instanceof CheckBox) continue;
			row.performClick();
			Intent it = shadowOf(main).getNextStartedActivity();
			// The started intent is built into whatever activity it names, so every screen the
			// menu opens is covered without listing them.
			Activity screen = Robolectric.buildActivity((Class<Activity>) Class.forName(it.getComponent().getClassName()), it).setup().get();
			if (screen.getWindow().findViewById(R.id.ctbar_btnleft) != null) // the account screen has no title bar
				assertEquals(((TextView) row).getText().toString(), text(screen, R.id.ctbar_btnleft));
			screens++;
		}
		// Ten text rows, each opening a screen; adding a row to the menu or removing one changes
		// this count.
		assertEquals(10, screens);
	}

	/** Taps the profile field, types the value in SettingProfileSetActivity and hands it back as Android does. */
	static void edit(Activity profile, int field, String value) {
		// The field opens SettingProfileSetActivity rather than being edited in place; its intent
		// is used both to build that screen and to route the result back.
		profile.findViewById(field).performClick();
		Intent it = shadowOf(profile).getNextStartedActivity();
		Activity set = Robolectric.buildActivity(SettingProfileSetActivity.class, it).setup().get();
		((EditText) set.findViewById(R.id.et_item)).setText(value);
		set.getWindow().findViewById(R.id.ctbar_btnright).performClick();
		// Robolectric does not pass results between activities by itself, so the edit screen's
		// result code and intent are handed to the profile screen here.
		shadowOf(profile).receiveResult(it, shadowOf(set).getResultCode(), shadowOf(set).getResultIntent());
	}

	static void picture(File f) throws Exception {
		try (FileOutputStream out = new FileOutputStream(f)) {
			// A blank 64 by 64 bitmap saved as JPEG at quality 90, so the app reads an actual
			// image file.
			Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
	}

	@Test
	public void myNamePhotoAndStatusAreEditedAndSavedThroughTheBackend() throws Exception {
		Activity profile = Robolectric.buildActivity(SettingProfileActivity.class).setup().get();
		assertEquals(conf.getPhoneNum(), text(profile, R.id.tv_phonenum));
		edit(profile, R.id.et_name, "Jane");
		edit(profile, R.id.et_message, "Out hiking");

		// Permissions are granted before the tap, so the photo chooser opens without a permission
		// request.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
				Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		profile.findViewById(R.id.iv_profile).performClick();
		shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(0); // from the album
		Intent pick = shadowOf(profile).getNextStartedActivity();
		// The album pick is answered with a gallery picture, and the app then starts a crop
		// screen.
		shadowOf(profile).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(StartTest.galleryPicture("me.jpg", 64, 64)));
		Intent crop = shadowOf(profile).getNextStartedActivity(); // CropImage
		// The crop screen's output is expected at the path the app gave in save-path, so a real
		// JPEG is written there before OK is returned with no data.
		picture(new File(crop.getStringExtra("save-path")));
		shadowOf(profile).receiveResult(crop, Activity.RESULT_OK, null);

		// Name, status and photo reach the backend in the background, so the profile is read back
		// from it until each change shows.
		await(() -> "Out hiking".equals(ProtocolTools.getStringValue(MoimProtocolHelper.getProfile(false).getParamMap(0), "lineMsg")));
		await(() -> "1".equals(ProtocolTools.getStringValue(MoimProtocolHelper.getProfile(false).getParamMap(0), "existPhoto")));
		assertTrue(conf.getProfilePhoto() > 0);
		assertEquals("Jane", ProtocolTools.getStringValue(MoimProtocolHelper.getProfile(false).getParamMap(0), "sname"));
		assertEquals("Jane", text(profile, R.id.et_name));
		assertEquals("Out hiking", conf.getSmallTalk());

		// a solar birthday is kept; trying the lunar box once and cancelling does not make it lunar
		profile.findViewById(R.id.btnBirth).performClick();
		// Confirming the dialog once stores a birthday.
		ShadowDialog.getLatestDialog().findViewById(R.id.positiveButton).performClick();
		profile.findViewById(R.id.btnBirth).performClick();
		// Lunar is ticked and then cancelled; this must not carry over to the next confirmation.
		ShadowDialog.getLatestDialog().findViewById(R.id.cbLunar).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.negativeButton).performClick();
		profile.findViewById(R.id.btnBirth).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.positiveButton).performClick();
		// The stored value is the assertion message, so a failure shows what was kept; the S;
		// prefix is the solar form.
		assertTrue(conf.getBirthday(), conf.getBirthday().startsWith("S;"));
	}

	@Test
	public void aPasswordIsCutToItsLimitAndChangedOnlyWithTheRightCurrentOne() throws Exception {
		Activity a = Robolectric.buildActivity(SettingChangePasswordActivity.class).setup().get();
		EditText cur = a.findViewById(R.id.edtPrePwd), pw = a.findViewById(R.id.edtNewPwd), pwC = a.findViewById(R.id.edtNewPwdC);
		pw.setText("new!pass"); // a symbol drops what is typed with it
		assertEquals("", pw.getText().toString());
		pw.setText("x".repeat(40));
		assertEquals(32, pw.getText().length()); // ByteLengthFilter(32)
		pw.setText("newpass2");
		pwC.setText("newpass2");
		cur.setText("wrong1");
		// Submits with a wrong current password while the new password and its confirmation are
		// valid.
		a.getWindow().findViewById(R.id.ctbar_btnright).performClick();
		// The refusal text comes from the backend itself, by making the same wrong request
		// directly, so the test does not depend on its wording.
		String refused = MoimProtocolHelper.changePasswd("wrong1", "newpass2", false).getResMsg();
		await(() -> dialogMessage().equals(refused));
		cur.setText(PW);
		a.getWindow().findViewById(R.id.ctbar_btnright).performClick();
		await(() -> dialogMessage().equals(ctx.getString(R.string.msg_changepassword_ok)));
		// Changing back from newpass2 succeeds only if newpass2 is the current password, and it
		// puts PW back in force.
		assertTrue(MoimProtocolHelper.changePasswd("newpass2", PW, false).isSuccess()); // the new one was in force
	}

	@Test
	public void aNewPhoneNumberIsCertifiedBySmsAndKept() throws Exception {
		Activity a = Robolectric.buildActivity(SettingChangePhoneActivity.class).setup().get();
		// 0108 followed by seven random digits, apart from setUp's 0107 numbers.
		String phone = "0108" + (1000000 + new Random().nextInt(8999999));
		((EditText) a.findViewById(R.id.edPhone)).setText(phone);
		((EditText) a.findViewById(R.id.edtAuthNewPwd)).setText(PW);
		// Submitting sends the certification request in the background; the code dialog appears
		// once the request is answered.
		a.getWindow().findViewById(R.id.ctbar_btnright).performClick();
		await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.edtCertNum) != null);
		// The code field is filled with the last SMS the backend sent to the new number in its
		// country form, as the user would type it.
		Dialog cert = ShadowDialog.getLatestDialog();
		((EditText) cert.findViewById(R.id.edtCertNum)).setText(Backend.lastMessageTo(EzAddrUtil.convertInphoneToOutphone(phone, conf.getScountryCode())));
		cert.findViewById(R.id.positiveButton).performClick();
		await(() -> dialogMessage().equals(ctx.getString(R.string.msg_cens_scpa_change_phone_success)));
		// Read through a configuration rebuilt after a restart, which shows the number was stored
		// and not only held in memory.
		assertEquals(phone, restartConf().getPhoneNum());
	}

	static NMConfiguration restartConf() throws Exception {
		// Drops every singleton and builds the configuration again from what was stored.
		return NMConfiguration.getInstance(restart());
	}

	@Test
	public void alarmAndLockSettingsAreKept() throws Exception {
		ActivityController<SettingAlrimSetActivity> alrim = Robolectric.buildActivity(SettingAlrimSetActivity.class).setup();
		// Turning alarms off disables the choice of alarm type.
		alrim.get().findViewById(R.id.alrimset_off).performClick();
		assertFalse(alrim.get().findViewById(R.id.alrimtype_sound).isEnabled());
		alrim.pause().stop().destroy(); // saved when the screen closes
		Activity lock = Robolectric.buildActivity(SettingSafetyActivity.class).setup().get();
		lock.findViewById(R.id.btnLock).performClick();
		Intent ask = shadowOf(lock).getNextStartedActivity();
		assertEquals(PasswordChecker.class.getName(), ask.getComponent().getClassName());
		// PasswordChecker's answer is fed back with the chosen password in its password extra.
		shadowOf(lock).receiveResult(ask, Activity.RESULT_OK, new Intent().putExtra("password", "2580"));
		// Once a password is set, the button's label changes.
		assertEquals(ctx.getString(R.string.layout_ss_m3), text(lock, R.id.btnLock));
		NMConfiguration again = restartConf();
		assertFalse(again.getAlrimConfig().isAlrimSet());
		// The lock is on, and 2580 is the password it checks against.
		assertTrue(again.getLockStatus() > 0 && again.isEqualsPw("2580"));
	}

	@Test
	public void chatFontSizeVersionAndAQuestionToTheService() throws Exception {
		ActivityController<SettingChatRoom> chat = Robolectric.buildActivity(SettingChatRoom.class).setup();
		chat.get().findViewById(R.id.btnFontSize).performClick();
		// The fourth size choice shows in the sample text at once.
		shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(3);
		assertEquals(ctx.getString(R.string.lb_common_size_verybig), text(chat.get(), R.id.tvFontSizeDemo));
		chat.pause().stop().destroy(); // saved when the screen closes

		Activity version = Robolectric.buildActivity(SettingVersionActivity.class).setup().get();
		// The published version arrives in the background; the field stays empty until then.
		await(() -> text(version, R.id.tv_curver).length() > 0);
		assertEquals(text(version, R.id.tv_appver), text(version, R.id.tv_curver)); // no newer version is published

		Activity ask = Robolectric.buildActivity(SettingAskService.class).setup().get();
		((EditText) ask.findViewById(R.id.edEmail)).setText("me@mail.test");
		((EditText) ask.findViewById(R.id.edPhone)).setText("01012345678");
		((EditText) ask.findViewById(R.id.edContents)).setText("How do I leave a group?");
		ask.findViewById(R.id.btnSend).performClick();
		assertEquals(ctx.getString(R.string.msg_cens_sas_userinfo_collect), dialogMessage()); // not sent without consent
		((CheckBox) ask.findViewById(R.id.cbAgree)).setChecked(true);
		ask.findViewById(R.id.btnSend).performClick();
		await(() -> dialogMessage().equals(ctx.getString(R.string.msg_cens_sas_ask_receipt)));
		// The fourth choice is stored as font size 30 and is still there after the screen was
		// destroyed and the app restarted.
		assertEquals(30, restartConf().getDefChatRoomSetting().fontSize);
	}

	/** The question form filled in, with consent and two pictures attached: shot1.jpg and shot2.jpg of the cache. */
	Activity questionWithTwoPictures() throws Exception {
		Activity ask = Robolectric.buildActivity(SettingAskService.class).setup().get();
		((EditText) ask.findViewById(R.id.edEmail)).setText("me@mail.test");
		((EditText) ask.findViewById(R.id.edPhone)).setText("01012345678");
		((EditText) ask.findViewById(R.id.edContents)).setText("Two screenshots");
		// Both files are in the app's cache, where the failing-upload test deletes one.
		File one = new File(ctx.getCacheDir(), "shot1.jpg"), two = new File(ctx.getCacheDir(), "shot2.jpg");
		picture(one);
		picture(two);
		// The image button starts a gallery; its answer lists the chosen paths in
		// ezgallery.return.paths, shot1 first.
		ask.findViewById(R.id.btnImage).performClick();
		shadowOf(ask).receiveResult(shadowOf(ask).getNextStartedActivity(), Activity.RESULT_OK,
				new Intent().putExtra("ezgallery.return.paths", new String[] { one.getPath(), two.getPath() }));
		((CheckBox) ask.findViewById(R.id.cbAgree)).setChecked(true);
		// Returned with consent ticked but not yet sent.
		return ask;
	}

	@Test
	public void aQuestionIsNotSentWhenOneOfItsPicturesFailsToUpload() throws Exception {
		Activity ask = questionWithTwoPictures();
		assertTrue(new File(ctx.getCacheDir(), "shot1.jpg").delete()); // removed from the phone before sending
		ask.findViewById(R.id.btnSend).performClick();
		// the error shows only when no answer came back, i.e. the question was not sent without the first picture
		await(() -> dialogMessage().equals(ctx.getString(R.string.msg_error_sendfile)) || dialogMessage().equals(ctx.getString(R.string.msg_cens_sas_ask_receipt)));
		// Either message ends the wait early; only the upload error passes.
		assertEquals(ctx.getString(R.string.msg_error_sendfile), dialogMessage());
	}

	/**
	 * Sends, and cancels from the progress dialog while the service, held at its store's lock, has not yet
	 * answered the first picture (once its upload file tmp is written): how many files the file server
	 * stored, counted once the upload's background work is over.
	 */
	public static int storedBeforeCancel(View send, File tmp) throws Exception {
		// Private statics of the backend replacement: db is the object its service holds as its
		// store's lock, and files is the file server's store.
		Field db = Backend.class.getDeclaredField("db"), files = Class.forName("backend.FileServer").getDeclaredField("files");
		db.setAccessible(true);
		files.setAccessible(true);
		// The size before sending, so that only files stored by this upload are counted.
		int stored = ((Map<?, ?>) files.get(null)).size();
		// While this monitor is held, service calls that lock on it wait, so the first picture
		// cannot be answered before the cancel.
		synchronized (db.get(null)) {
			send.performClick();
			// The temporary file appearing shows that the first upload has begun.
			await(tmp::exists);
			// Back on the progress dialog asks to cancel, and the alert's positive button confirms
			// it.
			ShadowDialog.getLatestDialog().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
			ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			// The cancel's main-thread work runs before the lock is released.
			ShadowLooper.idleMainLooper();
		}
		FutureTask<Void> after = new FutureTask<>(() -> null);	// runs once the upload's background work is over
		// The serial executor runs one task at a time in submission order, so this task starts
		// only after the upload task queued before it has finished.
		AsyncTask.SERIAL_EXECUTOR.execute(after);
		// Waits up to 30 s; a TimeoutException fails the test.
		after.get(30, TimeUnit.SECONDS);
		return ((Map<?, ?>) files.get(null)).size() - stored;
	}

	@Test
	public void aQuestionsPicturesStopWhenItsUploadIsCancelled() throws Exception {
		Activity ask = questionWithTwoPictures();
		// The first picture, already under way when the lock was released, is stored.
		assertEquals(1, storedBeforeCancel(ask.findViewById(R.id.btnSend), new File(ask.getFilesDir(), "_tmpUp")));	// the second picture was not sent
	}

	@Test
	public void aDeclinedGroupIsJoinedFromTheList() throws Exception {
		String[] me = StartTest.me();
		// register() leaves the device acting as a new account, which invites me; invite switches
		// back to me.
		invite(register(), me, "Hiking");
		StartTest.service(); // the invitation comes with the app's poll
		// The group tab's badge counts the one invitation.
		await(() -> BadgeTabManager.getInstance().getBadgeNumAtIndex(NeMoimActivity.TAB_MOIM) == 1);
		main.findViewById(R.id.main_slidemenu).performClick(); // the invitations in the side drawer: the group's page, decline
		main.findViewById(R.id.ll_request_moims).performClick();
		Activity invited = StartTest.next(main, AddrbookSelectActivity.class);
		ListView inv = invited.findViewById(R.id.lv_addrbook);
		// Row views are built straight from the adapter, since the list is not laid out; the row
		// titled Hiking opens the group's page.
		for (int i = 0; i < inv.getAdapter().getCount(); i++) {
			View r = inv.getAdapter().getView(i, null, inv);
			if (r.findViewById(R.id.tvAddrbookName) != null && "Hiking".equals(((TextView) r.findViewById(R.id.tvAddrbookName)).getText().toString()))
				r.findViewById(R.id.btnGroupInfo).performClick();
		}
		Activity page = StartTest.next(invited, SettingProfileActivity.class);
		// The negative button declines the invitation.
		page.findViewById(R.id.btnNegative).performClick();
		// The confirmation starts with the group's title.
		await(() -> dialogMessage().equals("Hiking" + ctx.getString(R.string.msg_group_reject_ok)));

		Activity list = Robolectric.buildActivity(MoimRejectList.class).setup().get();
		ListView lv = list.findViewById(R.id.mylist);
		// The declined group is the only one listed.
		assertEquals(1, lv.getAdapter().getCount());
		View row = lv.getAdapter().getView(0, null, lv);
		assertEquals("Hiking", ((TextView) row.findViewById(R.id.mainText)).getText().toString());
		// The row's function button joins the group, and the list then empties.
		row.findViewById(R.id.btnFNC1).performClick();
		await(() -> dialogMessage().equals("Hiking" + ctx.getString(R.string.msg_group_join_ok)));
		assertEquals(0, lv.getAdapter().getCount());
	}
}

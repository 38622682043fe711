/*
 * Checks how the operator's published content appears in the app's screens after registration: the
 * popup notice and today's banner, notices and FAQs in settings, the operator's channel in the
 * group list, and a group join link. texts walks a view tree depth first and returns each
 * TextView's text on its own line. rows and tap apply it to a list's rows, which are inflated
 * fresh from the adapter. page fetches the HTML a WebView was pointed at, so the content itself
 * can be checked. The MoimService one test starts is kept in service and destroyed after the test.
 */
package com.melrenia.nearbig.setting;

import static com.melrenia.nearbig.StartTest.await;
import static com.melrenia.nearbig.StartTest.next;
import static com.melrenia.nearbig.StartTest.register;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.melrenia.nearbig.AddrbookSelectActivity;
import com.melrenia.nearbig.NeMoimActivity;
import com.melrenia.nearbig.PopupNotiviewActivity;
import com.melrenia.nearbig.R;
import com.melrenia.nearbig.StartTest;
import com.melrenia.nearbig.WebJoinActivity;
import com.melrenia.nearbig.db.MoimDBAdapter;
import com.melrenia.nearbig.moim.MoimNotiActivity;
import com.melrenia.nearbig.schedule.MoimCalendarTest;
import com.melrenia.nearbig.service.MoimService;
import com.melrenia.util.AESCryptS;

import javax.crypto.Cipher;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/** What the operator publishes (stubs/backend/operator.txt), as the app's screens show it after registering. */
@RunWith(RobolectricTestRunner.class)
public class OperatorContentTest {
	Application app;
	ServiceController<MoimService> service;

	@Before
	public void setUp() throws Exception {
		app = StartTest.restart();
	}

	@After
	public void tearDown() {
		if (service != null) service.destroy();
	}

	/** The texts shown under v, a line each. */
	static String texts(View v) {
		// Covers TextView subclasses too; their children, if any, are not visited.
		if (v instanceof TextView) return ((TextView) v).getText() + "\n";
		StringBuilder sb = new StringBuilder();
		// Views that are neither a TextView nor a ViewGroup add nothing; the loop condition ends
		// at once for them.
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) sb.append(texts(((ViewGroup) v).getChildAt(i)));
		return sb.toString();
	}

	/** The texts of a list's rows. */
	static String rows(ListView lv) {
		StringBuilder sb = new StringBuilder();
		// Each row is inflated anew with no view to reuse, so the text comes from the adapter's
		// current data.
		for (int i = 0; i < lv.getAdapter().getCount(); i++) sb.append(texts(lv.getAdapter().getView(i, null, lv)));
		return sb.toString();
	}

	/** Taps the list's row that shows the text. */
	static void tap(ListView lv, String text) {
		// Clicks the first row whose text contains the given text. If none matches, it throws an
		// AssertionError instead of doing nothing.
		for (int i = 0; i < lv.getAdapter().getCount(); i++) {
			View row = lv.getAdapter().getView(i, null, lv);
			if (texts(row).contains(text)) {
				lv.performItemClick(row, i, lv.getAdapter().getItemId(i));
				return;
			}
		}
		throw new AssertionError("no row shows " + text);
	}

	static String page(String url) throws Exception {
		try (java.io.InputStream in = new java.net.URL(url).openStream()) {
			// Reads the whole body and decodes it as UTF-8.
			return new String(in.readAllBytes(), "UTF-8");
		}
	}

	@Test
	public void thePopupNoticeAndTheBannerOfTheDayOpenTheirPages() throws Exception {
		register("01055506000", "Reader");
		Intent start; // the app's service (Android runs what the app starts) fetches the banners in the background
		while (!MoimService.class.getName().equals((start = shadowOf(app).getNextStartedService()).getComponent().getClassName()));
		service = Robolectric.buildService(MoimService.class, start).create().startCommand(0, 1);
		// The service stores the banners it fetched; exactly one banner row for today is expected.
		await(() -> MoimDBAdapter.getInstance(app).getTodayBannerInfo().getCount() == 1);

		// the next time the app opens: the popup notice, and the banner under the tabs
		NeMoimActivity main = Robolectric.buildActivity(NeMoimActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
		PopupNotiviewActivity pn = next(main, PopupNotiviewActivity.class);
		assertTrue(page(shadowOf((WebView) pn.findViewById(R.id.wvPN1)).getLastLoadedUrl()).contains("<h3>Spring update</h3>"));
		pn.findViewById(R.id.positiveButton).performClick();
		main.findViewById(R.id.ivBanner).performClick();
		// The banner opens a dialog whose WebView has the same id as the popup notice's.
		WebView banner = ShadowDialog.getLatestDialog().findViewById(R.id.wvPN1);
		assertTrue(page(shadowOf(banner).getLastLoadedUrl()).contains("<h3>Spring picnic season</h3>"));
	}

	@Test
	public void noticesFaqsAndTheChannelListWithTheirTexts() throws Exception {
		NeMoimActivity main = register("01055506001", "Reader");
		Activity settings = Robolectric.buildActivity(SettingMainActivity.class).setup().get();
		settings.findViewById(R.id.tvSetNoti).performClick();
		Activity notices = next(settings, SettingNotiFaqActivity.class);
		ListView lv = notices.findViewById(R.id.mainTreeView);
		// Notices arrive from the backend, so the row count is polled.
		await(() -> lv.getAdapter().getCount() == 2);
		assertTrue(rows(lv), rows(lv).startsWith("Shared Wi-Fi tags\n")); // the latest first
		tap(lv, "Welcome to Moim");
		// Tapping a notice adds one row, its text, under the tapped title.
		await(() -> lv.getAdapter().getCount() == 3);
		assertTrue(rows(lv), rows(lv).contains("Make a group, invite your friends"));

		settings.findViewById(R.id.tvSetFaq).performClick();
		ListView faqs = next(settings, SettingNotiFaqActivity.class).findViewById(R.id.mainTreeView);
		await(() -> faqs.getAdapter().getCount() == 2);
		assertTrue(rows(faqs), rows(faqs).contains("My phone number changed. What now?\n"));

		// the operator's channel in the group list once, beside groups with invitees who have no account yet, with its notices
		MoimCalendarTest.makeGroup(main, "Hiking", "Kim", "01055506101");
		MoimCalendarTest.makeGroup(main, "Chess", "Lee", "01055506102");
		main = Robolectric.buildActivity(NeMoimActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get(); // the app opens again
		((TabHost) main.findViewById(android.R.id.tabhost)).setCurrentTab(NeMoimActivity.TAB_MOIM);
		ListView groups = main.findViewById(R.id.fragment_group).findViewById(R.id.mainTreeView);
		await(() -> rows(groups).contains("Moim News\n"));
		String row = "Moim News\nThe operator's notices and news.\n"; // the channel's row, under its section's header
		// Equal first and last positions mean the channel's row appears only once; the await above
		// ensures it is there at all.
		assertEquals(rows(groups), rows(groups).indexOf(row), rows(groups).lastIndexOf(row));
		tap(groups, "Moim News");
		ListView channel = next(main, MoimNotiActivity.class).findViewById(R.id.mainTreeView);
		await(() -> channel.getAdapter().getCount() == 2);
		tap(channel, "Shared Wi-Fi tags");
		await(() -> rows(channel).contains("Only the tags you share are listed there."));
	}

	@Test
	public void aJoinLinkToAGroupOpensTheInvitations() throws Exception {
		NeMoimActivity main = register("01055506002", "Joiner");
		AESCryptS aes = new AESCryptS("YOUR_AES_KEY_16B");
		aes.init("AES/ECB/PKCS5Padding", Cipher.ENCRYPT_MODE);
		// The link's "p2" is the encrypted "777;<current seconds>;", so it carries a fresh time.
		Intent link = new Intent().putExtra("p1", "group").putExtra("p2", aes.encodeString("777;" + System.currentTimeMillis() / 1000 + ";"));
		WebJoinActivity join = Robolectric.buildActivity(WebJoinActivity.class, link).setup().get();
		// The join screen hands the link on and finishes, without a screen of its own.
		Intent it = shadowOf(join).getNextStartedActivity();
		assertTrue(join.isFinishing());
		// onNewIntent is protected, so it is called reflectively, as the already running main
		// screen would receive the intent.
		ReflectionHelpers.callInstanceMethod(main, "onNewIntent", ReflectionHelpers.ClassParameter.from(Intent.class, it)); // singleTop: the running main screen takes it
		assertEquals(AddrbookSelectActivity.class, next(main, AddrbookSelectActivity.class).getClass());
	}
}

package com.melrenia.nearbig;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.view.View;
import android.widget.CursorAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.melrenia.nearbig.conf.NMConfiguration;
import com.melrenia.nearbig.data.BaseMember;
import com.melrenia.nearbig.db.MoimDBAdapter;
import com.melrenia.nearbig.protocol.JiinProtocolHelper;
import com.melrenia.nearbig.setting.SettingMainActivity;
import com.melrenia.nearbig.worker.DoJiinNetWorker;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.melrenia.util.DateTimeUtil;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** Friends: the friends list, address book and call log, invitations, nearby search. */
@RunWith(RobolectricTestRunner.class)
public class FriendsTest {
	Application app;
	NMConfiguration conf;

	@Before
	public void setUp() throws Exception {
		app = StartTest.restart();
		conf = NMConfiguration.getInstance(app);
	}

	/**
	 * The phone's address book holds three people (base + "1", "2", "3"), each with one call in the
	 * call log, newest first. This phone's user (base + "0") registers, adding friends automatically; then the three sign up on
	 * their phones, the first two asking to be friends ("Park Jisung" does not). The app hears of
	 * them through its service's poll.
	 */
	NeMoimActivity signUpWithContacts(String base) throws Exception {
		StartTest.phone();
		String[][] people = {{"김민수", base + "1"}, {"Lee Young", base + "2"}, {"박지성", base + "3"}};
		for (int i = 0; i < people.length; i++) {
			ArrayList<ContentProviderOperation> ops = new ArrayList<>();
			ops.add(ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI).build());
			ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI).withValueBackReference(Phone.RAW_CONTACT_ID, 0)
					.withValue(Phone.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE).withValue(StructuredName.DISPLAY_NAME, people[i][0]).build());
			ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI).withValueBackReference(Phone.RAW_CONTACT_ID, 0)
					.withValue(Phone.MIMETYPE, Phone.CONTENT_ITEM_TYPE).withValue(Phone.NUMBER, people[i][1]).withValue(Phone.TYPE, Phone.TYPE_MOBILE).build());
			app.getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
			ContentValues call = new ContentValues();
			call.put(CallLog.Calls.NUMBER, people[i][1]);
			call.put(CallLog.Calls.CACHED_NAME, people[i][0]);
			call.put(CallLog.Calls.TYPE, CallLog.Calls.INCOMING_TYPE);
			call.put(CallLog.Calls.DATE, System.currentTimeMillis() - i * 60000);
			app.getContentResolver().insert(CallLog.Calls.CONTENT_URI, call);
		}
		NeMoimActivity main = StartTest.register(base + "0", "Me");
		((TabHost) main.findViewById(android.R.id.tabhost)).setCurrentTab(NeMoimActivity.TAB_FRNDS); // the user looks at the friends tab
		Activity settings = Robolectric.buildActivity(SettingMainActivity.class).setup().get(); // "add friends automatically"
		settings.findViewById(R.id.cb_autofriends).performClick();
		StartTest.await(DoJiinNetWorker::canWork);
		String[] me = StartTest.me();
		String out = conf.getPhoneCountryNum();
		for (int i = 1; i <= 3; i++) {
			StartTest.login(base + i, i < 3 ? "Friend " + i : "Park Jisung"); // on their phones
			if (i < 3) JiinProtocolHelper.sendFrndsReq(out + "%", false);
		}
		StartTest.as(me);
		StartTest.service();
		StartTest.await(() -> {
			Cursor c = MoimDBAdapter.getInstance(app).getDatabase().rawQuery("select count(*) from Members where status=1 and fstatus=9", null);
			c.moveToFirst();
			int friends = c.getInt(0);
			c.close();
			return friends == 2;
		});
		return main;
	}

	/** The names on the person rows of a list: rows whose rowId view is shown. */
	static List<String> names(ListView lv, int rowId) {
		List<String> names = new ArrayList<>();
		for (int i = 0; lv.getAdapter() != null && i < lv.getAdapter().getCount(); i++) {
			View row = lv.getAdapter().getView(i, null, lv);
			if (row.findViewById(rowId) != null && row.findViewById(rowId).getVisibility() == View.VISIBLE)
				names.add(((TextView) row.findViewById(R.id.tvAddrbookName)).getText().toString());
		}
		return names;
	}

	/** The address book as the invitation opens it: the named contact checked, done; the screen's result. */
	static Intent pick(Activity book, String name) {
		ListView lv = book.findViewById(R.id.lv_addrbook);
		for (int i = 0; i < lv.getAdapter().getCount(); i++) {
			View row = lv.getAdapter().getView(i, null, lv);
			TextView tv = row.findViewById(R.id.tvAddrbookName);
			if (tv != null && tv.getText().toString().equals(name)) row.findViewById(R.id.cbAddrbook).performClick();
		}
		book.findViewById(R.id.ctbar_btnright).performClick();
		return shadowOf(book).getResultIntent();
	}

	@Test
	public void friendsFromContactsAndMembersAreListedAndSearched() throws Exception {
		NeMoimActivity main = signUpWithContacts("0107200000");
		ListView tab = main.findViewById(R.id.fragment_friends).findViewById(R.id.lv_addrbook); // the friends tab fills after the poll, untouched
		StartTest.await(() -> names(tab, R.id.layout_addr).containsAll(List.of("김민수", "Lee Young")));
		assertFalse(names(tab, R.id.layout_addr).contains("박지성")); // the member who did not ask is no friend
		// the tab's invite button, from the address book: 박지성 (who adds friends automatically) is listed as the answer comes
		main.findViewById(R.id.fragment_friends).findViewById(R.id.btnSTF0).performClick();
		Activity invite = StartTest.next(main, FriendsInviteActivity.class);
		invite.findViewById(R.id.ll_invite_addrbook).performClick();
		Intent book = shadowOf(invite).getNextStartedActivity();
		shadowOf(invite).receiveResult(book, Activity.RESULT_OK, pick(Robolectric.buildActivity(AddrbookSelectActivity.class, book).setup().get(), "박지성"));
		StartTest.await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.tvMain) != null); // the answer
		assertTrue(names(tab, R.id.layout_addr).contains("박지성"));
		Activity a = Robolectric.buildActivity(FriendsListActivity.class).setup().get();
		ShadowLooper.idleMainLooper();
		ListView lv = a.findViewById(R.id.lv_addrbook);
		// the three friends under their address-book names
		List<String> all = names(lv, R.id.layout_addr);
		assertTrue(all.toString(), all.containsAll(List.of("김민수", "Lee Young", "박지성")));
		EditText search = a.findViewById(R.id.edtSearch);
		search.setText("Young");
		assertEquals(List.of("Lee Young"), names(lv, R.id.layout_addr));
		search.setText("ㄱ"); // the initial sound of 김
		assertEquals(List.of("김민수"), names(lv, R.id.layout_addr));
	}

	@Test
	public void theFirstSyncMarksContactsWithoutAnAccountAsNotJoined() throws Exception {
		StartTest.phone();
		StartTest.login("01076000001", "Han"); // Han has an account already, made on his phone
		StartTest.as(new String[] {"0", "0", ""}); // this phone has none yet
		String[][] people = {{"Han", "01076000001"}, {"Choi", "01076000009"}}; // Choi has no account
		for (String[] p : people) {
			ArrayList<ContentProviderOperation> ops = new ArrayList<>();
			ops.add(ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI).build());
			ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI).withValueBackReference(Phone.RAW_CONTACT_ID, 0)
					.withValue(Phone.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE).withValue(StructuredName.DISPLAY_NAME, p[0]).build());
			ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI).withValueBackReference(Phone.RAW_CONTACT_ID, 0)
					.withValue(Phone.MIMETYPE, Phone.CONTENT_ITEM_TYPE).withValue(Phone.NUMBER, p[1]).withValue(Phone.TYPE, Phone.TYPE_MOBILE).build());
			app.getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
		}
		StartTest.register("01076000000", "Me"); // returns once the app's own first sync is done
		Cursor c = MoimDBAdapter.getInstance(app).getDatabase().rawQuery("select phone, uopk>0, status from Members where recordID>0 order by phone", null);
		List<String> rows = new ArrayList<>();
		while (c.moveToNext()) rows.add(c.getString(0) + " " + c.getInt(1) + " " + c.getInt(2));
		c.close();
		// Han's contact is the member with his account (status 1); Choi's is marked not joined (status 2)
		assertEquals(List.of("01076000001 1 1", "01076000009 0 2"), rows);
	}

	@Test
	public void contactsAndCallsArePickedAndAContactIsViewed() throws Exception {
		signUpWithContacts("0107300000");
		// the address book as the invitation opens it: check 박지성, done
		Intent pick = new Intent(app, AddrbookSelectActivity.class).putExtra("_execMode", 10).putExtra("_isGroupViewFirst", false);
		ArrayList<BaseMember> picked = pick(Robolectric.buildActivity(AddrbookSelectActivity.class, pick).setup().get(), "박지성").getParcelableArrayListExtra("_selItems");
		assertEquals("박지성", picked.get(0).getName());
		// the call log: check the first call, done
		ActivityController<CallLogSelectActivity> callsScreen = Robolectric.buildActivity(CallLogSelectActivity.class,
				new Intent(app, CallLogSelectActivity.class).setAction("ez.ACTION_MULTIPLE_PICK")).setup();
		Activity calls = callsScreen.get();
		ListView cl = calls.findViewById(R.id.mylist);
		cl.getAdapter().getView(0, null, cl).findViewById(R.id.CheckBox01).performClick();
		calls.findViewById(R.id.ctbar_btnright).performClick();
		assertEquals(List.of("김민수:01073000001"), shadowOf(calls).getResultIntent().getStringArrayListExtra("_retVal"));
		callsScreen.destroy(); // the finished screen goes away with its call-log cursor
		assertTrue(((CursorAdapter) cl.getAdapter()).getCursor().isClosed());
		// one contact's card
		Intent view = new Intent(app, AddrbookViewActivity.class).putExtra("contactID", "3").putExtra("display_name", "박지성");
		Activity card = Robolectric.buildActivity(AddrbookViewActivity.class, view).setup().get();
		ListView items = card.findViewById(R.id.lv_addrbook);
		List<String> texts = new ArrayList<>();
		for (int i = 0; i < items.getAdapter().getCount(); i++)
			for (int id : new int[] {R.id.mainText, R.id.subText}) {
				TextView tv = items.getAdapter().getView(i, null, items).findViewById(id);
				if (tv != null) texts.add(tv.getText().toString());
			}
		assertTrue(texts.containsAll(List.of("박지성", "01073000003")));
		// a card shared in a chat: "group not set" is chosen; then, on a phone with no account, a new group is made
		Intent shared = new Intent(app, AddrbookViewActivity.class).putExtra("contactToken", "name=Choi");
		Activity sharedCard = Robolectric.buildActivity(AddrbookViewActivity.class, shared).setup().get();
		sharedCard.findViewById(R.id.btnF1).performClick();
		shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(1);
		assertEquals(app.getString(R.string.lb_group_notset), ((TextView) sharedCard.findViewById(R.id.ctbar_info)).getText().toString());
		shadowOf(AccountManager.get(app)).removeAllAccounts(); // the address book's contacts have no account either
		sharedCard = Robolectric.buildActivity(AddrbookViewActivity.class, shared).setup().get();
		sharedCard.findViewById(R.id.btnF1).performClick();
		shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(0); // designate a new group
		((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.edRoomName)).setText("Hiking");
		ShadowDialog.getLatestDialog().findViewById(R.id.positiveButton).performClick();
		assertEquals("Hiking", ((TextView) sharedCard.findViewById(R.id.ctbar_info)).getText().toString());
	}

	@Test
	public void friendsAreInvitedBySmsAndKakaoAndAMessageIsWritten() throws Exception {
		signUpWithContacts("0107400000");
		Activity a = Robolectric.buildActivity(FriendsInviteActivity.class, new Intent(app, FriendsInviteActivity.class).putExtra("_execMode", 600)).setup().get();
		// typed in: the server knows no account for the number, so the phone's SMS app is opened with the invitation
		a.findViewById(R.id.ll_invite_input).performClick();
		Dialog input = ShadowDialog.getLatestDialog();
		((EditText) input.findViewById(R.id.edtMembName)).setText("Choi");
		((EditText) input.findViewById(R.id.edtMembPhone)).setText("010-7400-0009");
		input.findViewById(R.id.positiveButton).performClick();
		Intent sms = null;
		for (int i = 0; i < 100 && sms == null; i++) {
			Thread.sleep(50);
			ShadowLooper.idleMainLooper();
			sms = shadowOf(a).getNextStartedActivity();
		}
		assertEquals(Uri.parse("smsto:01074000009"), sms.getData());
		assertEquals(app.getString(R.string.msg_invite), sms.getStringExtra("sms_body"));
		// KakaoTalk gets the invitation text with its link
		a.findViewById(R.id.ll_invite_kakao).performClick();
		Intent kakao = shadowOf(a).getNextStartedActivity();
		assertEquals("com.kakao.talk", kakao.getPackage());
		assertTrue(kakao.getStringExtra(Intent.EXTRA_TEXT).contains(app.getString(R.string.kakaolink_msg)));
		// a secure message is saved as "<title>.txt" and handed back to share
		Activity m = Robolectric.buildActivity(MakeMessageActivity.class).setup().get();
		((EditText) m.findViewById(R.id.edTitle)).setText("Plan");
		((EditText) m.findViewById(R.id.edContents)).setText("Meet at nine");
		m.findViewById(R.id.ctbar_btnright).performClick();
		ArrayList<String> files = shadowOf(m).getResultIntent().getStringArrayListExtra("com.syravio.androidfilebrowser.filePathRet");
		assertTrue(files.get(0).endsWith("Plan.txt"));
		assertEquals("Meet at nine", new String(Files.readAllBytes(new File(files.get(0)).toPath())));
	}

	@Test
	public void membersAreProposedAndFoundByName() throws Exception {
		NeMoimActivity main = signUpWithContacts("0107500000");
		// the people tab of the nearby search proposes the contact with an account who is no friend yet
		Activity near = Robolectric.buildActivity(NearSearchActivity.class).setup().get();
		near.findViewById(R.id.btnSTF1).performClick();
		ShadowLooper.idleMainLooper();
		ListView proposed = ((PullToRefreshListView) near.findViewById(R.id.mylist)).getRefreshableView();
		assertEquals(List.of("박지성"), names(proposed, R.id.layout_addr));
		// the member search finds the server's members by name: a stranger under the name he gave, a contact under the contact's
		String[] me = StartTest.me();
		StartTest.login("01075000004", "Jisung Stranger"); // on another phone
		JiinProtocolHelper.setAutoFriends("1", false); // he answers friend requests himself
		StartTest.as(me);
		Activity search = Robolectric.buildActivity(NearFriendActivity.class, new Intent(app, NearFriendActivity.class).putExtra("_execMode", 201)).setup().get();
		ListView found = ((PullToRefreshListView) search.findViewById(R.id.mylist)).getRefreshableView();
		((EditText) found.findViewById(R.id.edtSearch)).setText("jisung");
		found.findViewById(R.id.btnSearch).performClick();
		List<String> names = new ArrayList<>();
		for (int i = 0; i < 100 && names.isEmpty(); i++) {
			Thread.sleep(50);
			ShadowLooper.idleMainLooper();
			names = names(found, R.id.ll_main);
		}
		assertTrue(names.containsAll(List.of("Jisung Stranger", "박지성")));
		// asked there to be a friend, the stranger is listed among the requests I sent, with the time of asking
		for (int i = 0; i < found.getAdapter().getCount(); i++) {
			View row = found.getAdapter().getView(i, null, found);
			if (row.findViewById(R.id.ll_main) != null && ((TextView) row.findViewById(R.id.tvAddrbookName)).getText().toString().equals("Jisung Stranger"))
				row.findViewById(R.id.btnFRNDS).performClick();
		}
		long[] asked = new long[1];
		StartTest.await(() -> {
			Cursor c = MoimDBAdapter.getInstance(app).getDatabase().rawQuery("select frndsTime from Members where fstatus=1", null);
			asked[0] = c.moveToFirst() ? c.getLong(0) : 0;
			c.close();
			return asked[0] > 0;
		});
		main.findViewById(R.id.main_slidemenu).performClick(); // the side drawer
		main.findViewById(R.id.ll_request_friends_byme).performClick();
		ListView byMe = StartTest.next(main, AddrbookSelectActivity.class).findViewById(R.id.lv_addrbook);
		List<String> rows = new ArrayList<>();
		for (int i = 0; i < byMe.getAdapter().getCount(); i++) {
			View row = byMe.getAdapter().getView(i, null, byMe);
			if (row.findViewById(R.id.layout_addr).getVisibility() == View.VISIBLE)
				rows.add(((TextView) row.findViewById(R.id.tvAddrbookName)).getText() + " " + ((TextView) row.findViewById(R.id.tvAddrbookPhone)).getText());
		}
		assertEquals(List.of("Jisung Stranger " + DateTimeUtil.getFormatStr4List(app, new Date(asked[0]))), rows);
	}
}

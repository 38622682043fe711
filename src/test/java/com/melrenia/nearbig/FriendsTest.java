package com.melrenia.nearbig;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.melrenia.nearbig.conf.NMConfiguration;
import com.melrenia.nearbig.data.BaseMember;
import com.melrenia.nearbig.protocol.JiinProtocolHelper;
import com.melrenia.nearbig.protocol.MoimProtocolHelper;
import com.melrenia.nearbig.worker.DoMoimFirstTasker;
import com.melrenia.util.ByteUtils;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** The friends part's jobs: friends list, address book and call log, invitations, nearby search. */
@RunWith(RobolectricTestRunner.class)
public class FriendsTest {
	/** The phone's contacts and call log: one raw contact, phone row and call a person, ids from 1. */
	public static class PhoneBook extends ContentProvider {
		static String[][] people;

		@Override
		public Cursor query(Uri uri, String[] cols, String sel, String[] args, String order) {
			if (cols == null) cols = new String[] {CallLog.Calls._ID, CallLog.Calls.CACHED_NAME, CallLog.Calls.NUMBER, CallLog.Calls.TYPE, CallLog.Calls.DATE};
			MatrixCursor c = new MatrixCursor(cols);
			String path = uri.getPath();
			boolean rows = path.equals("/calls") || path.startsWith("/raw_contacts") || path.startsWith("/data") && !path.endsWith("emails");
			for (int i = 0; rows && i < people.length; i++) {
				if (sel != null && sel.contains("contact_id") && !sel.replaceAll("\\D", "").equals(String.valueOf(i + 1))) continue;
				Object[] row = new Object[cols.length];
				for (int j = 0; j < cols.length; j++)
					row[j] = cols[j].matches("display_name|name") ? people[i][0] : cols[j].matches("data1|number") ? people[i][1] : (Object) (i + 1);
				c.addRow(row);
			}
			return c;
		}

		@Override public boolean onCreate() { return true; }
		@Override public String getType(Uri uri) { return null; }
		@Override public Uri insert(Uri uri, ContentValues v) { return Uri.withAppendedPath(uri, "99"); }
		@Override public int delete(Uri uri, String s, String[] a) { return 0; }
		@Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
	}

	Application app;
	NMConfiguration conf;

	@Before
	public void setUp() throws Exception {
		app = StartTest.restart();
		conf = NMConfiguration.getInstance(app);
	}

	long[] register(String phone) {
		conf.setPhoneNum(phone);
		String out = conf.getPhoneCountryNum();
		MoimProtocolHelper.requestCertNum("2", out, "pw", phone + "@frnd.test", "KR", "0", false);
		Map m = MoimProtocolHelper.registerUser("2", backend.Backend.lastMessageTo(out), out, "pw", phone + "@frnd.test", "KR", "0", "", "0", false).getParamMap(0);
		long[] id = {Long.parseLong(m.get("uopk").toString()), Long.parseLong(m.get("udpk").toString())};
		as(phone, id);
		return id;
	}

	void as(String phone, long[] id) {
		conf.setPhoneNum(phone);
		conf.setUOPK(id[0]);
		conf.setUDPK(id[1]);
	}

	/**
	 * Signs up this phone (base + "0", adding friends automatically), two members who ask it to be
	 * friends (base + "1", "2") and one who does not (base + "3", named "Park Jisung" on the server);
	 * the address book holds those three. The app's first run then builds its members from both.
	 */
	void signUpWithContacts(String base) throws Exception {
		NeMoimActivity.setContextAss(app); // as the app's service does
		conf.setScountryCode("KR");
		conf.setAutoFriendsMode(0, false);
		long[] me = register(base + "0");
		for (int i = 1; i <= 3; i++) {
			register(base + i);
			if (i < 3) JiinProtocolHelper.sendFrndsReq("+82" + base.substring(1) + "0%", false);
			else MoimProtocolHelper.setProfile("1", ByteUtils.toHexString("Park Jisung".getBytes()), "0", false);
		}
		as(base + "0", me);
		conf.save();
		PhoneBook.people = new String[][] {{"김민수", base + "1"}, {"Lee Young", base + "2"}, {"박지성", base + "3"}};
		shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS);
		Robolectric.setupContentProvider(PhoneBook.class, ContactsContract.AUTHORITY);
		Robolectric.setupContentProvider(PhoneBook.class, CallLog.AUTHORITY);
		new DoMoimFirstTasker(app, null, false).execute(DoMoimFirstTasker.CMD_BUILD_MEMBERS).get();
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

	@Test
	public void friendsFromContactsAndMembersAreListedAndSearched() throws Exception {
		signUpWithContacts("0107200000");
		Activity a = Robolectric.buildActivity(FriendsListActivity.class).setup().get();
		ShadowLooper.idleMainLooper();
		ListView lv = a.findViewById(R.id.lv_addrbook);
		// the two friends under their address-book names; the member who did not ask is no friend
		List<String> all = names(lv, R.id.layout_addr);
		assertTrue(all.containsAll(List.of("김민수", "Lee Young")));
		assertFalse(all.contains("박지성"));
		EditText search = a.findViewById(R.id.edtSearch);
		search.setText("Young");
		assertEquals(List.of("Lee Young"), names(lv, R.id.layout_addr));
		search.setText("ㄱ"); // the initial sound of 김
		assertEquals(List.of("김민수"), names(lv, R.id.layout_addr));
	}

	@Test
	public void contactsAndCallsArePickedAndAContactIsViewed() throws Exception {
		signUpWithContacts("0107300000");
		// the address book as the invitation opens it: check 박지성, done
		Intent pick = new Intent(app, AddrbookSelectActivity.class).putExtra("_execMode", 10).putExtra("_isGroupViewFirst", false);
		Activity a = Robolectric.buildActivity(AddrbookSelectActivity.class, pick).setup().get();
		ListView lv = a.findViewById(R.id.lv_addrbook);
		for (int i = 0; i < lv.getAdapter().getCount(); i++) {
			View row = lv.getAdapter().getView(i, null, lv);
			TextView name = row.findViewById(R.id.tvAddrbookName);
			if (name != null && name.getText().toString().equals("박지성")) row.findViewById(R.id.cbAddrbook).performClick();
		}
		a.findViewById(R.id.ctbar_btnright).performClick();
		ArrayList<BaseMember> picked = shadowOf(a).getResultIntent().getParcelableArrayListExtra("_selItems");
		assertEquals("박지성", picked.get(0).getName());
		// the call log: check the first call, done
		Activity calls = Robolectric.buildActivity(CallLogSelectActivity.class, new Intent(app, CallLogSelectActivity.class).setAction("ez.ACTION_MULTIPLE_PICK")).setup().get();
		ListView cl = calls.findViewById(R.id.mylist);
		cl.getAdapter().getView(0, null, cl).findViewById(R.id.CheckBox01).performClick();
		calls.findViewById(R.id.ctbar_btnright).performClick();
		assertEquals(List.of("김민수:01073000001"), shadowOf(calls).getResultIntent().getStringArrayListExtra("_retVal"));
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
		signUpWithContacts("0107500000");
		// the people tab of the nearby search proposes the contact with an account who is no friend yet
		Activity near = Robolectric.buildActivity(NearSearchActivity.class).setup().get();
		near.findViewById(R.id.btnSTF1).performClick();
		ShadowLooper.idleMainLooper();
		ListView proposed = ((PullToRefreshListView) near.findViewById(R.id.mylist)).getRefreshableView();
		assertEquals(List.of("박지성"), names(proposed, R.id.layout_addr));
		// the member search finds the server's members by name: a stranger under the name he gave, a contact under the contact's
		long[] me = {conf.getUOPK(), conf.getUDPK()};
		register("01075000004");
		MoimProtocolHelper.setProfile("1", ByteUtils.toHexString("Jisung Stranger".getBytes()), "0", false);
		as("01075000000", me);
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
	}
}

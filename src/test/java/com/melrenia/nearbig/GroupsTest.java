package com.melrenia.nearbig;

import static com.melrenia.nearbig.StartTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.melrenia.app.badge.BadgeTabManager;
import com.melrenia.app.cropimage.CropImage;
import com.melrenia.nearbig.conf.NMConfiguration;
import com.melrenia.nearbig.data.MoimInfo;
import com.melrenia.nearbig.data.MoimNodeTV;
import com.melrenia.nearbig.db.MoimDBAdapter;
import com.melrenia.nearbig.moim.MoimNotiActivity;
import com.melrenia.nearbig.protocol.MoimProtocolHelper;
import com.melrenia.nearbig.protocol.ProtocolTools;
import com.melrenia.nearbig.schedule.MoimCalendarTest;
import com.melrenia.nearbig.wifitag.WifiSelectTargetActivity;
import com.melrenia.util.ByteUtils;


import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** The group list, invitations (received and sent) and making a group, from the main tabs, against the backend replacement. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GroupsTest {
	@Before
	public void setUp() throws Exception {
		shadowOf(restart()).grantPermissions(android.Manifest.permission.CAMERA,
				android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
	}

	/** The first shown view under v with the text. */
	static View byText(View v, String text) {
		if (v.getVisibility() != View.VISIBLE) return null;
		if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) return v;
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			View c = byText(((ViewGroup) v).getChildAt(i), text);
			if (c != null) return c;
		}
		return null;
	}

	/** Position of the list row that shows the text, -1 if none does. */
	static int row(ListView lv, String text) {
		for (int i = 0; i < lv.getAdapter().getCount(); i++)
			if (byText(lv.getAdapter().getView(i, null, lv), text) != null) return i;
		return -1;
	}

	/** Other makes a group with the phone invited; returns its key. */
	static String group(String title, String phone) {
		String gpk = ProtocolTools.getStringValue(MoimProtocolHelper.makeNewMoim(title, "", phone + ";" + ByteUtils.toHexString("Me".getBytes()) + "%",
				"0", "", "0", "1", "", "", "0", "999", "999", "", "", "", "N", "", false).getParamMap(0), "gpk");
		assertTrue(MoimProtocolHelper.setPendigMoimState(gpk, "1", false).isSuccess());
		return gpk;
	}

	@Test
	public void myGroupsAsATreeWithTheInvitationsBadge() throws Exception {
		NeMoimActivity main = register("01055503000", "Me");
		String[] me = me();
		String phone = NMConfiguration.getInstance(null).getPhoneCountryNum();
		login("01055504000", "Other"); // on another phone
		group("Climbers", phone);
		group("Runners", phone);
		as(me);
		((TabHost) main.findViewById(android.R.id.tabhost)).setCurrentTab(NeMoimActivity.TAB_MOIM);
		assertEquals(View.GONE, main.findViewById(R.id.fragment_group).findViewById(R.id.layout_ing).getVisibility()); // the first sync is done
		service(); // the app's service polls the server, started once
		await(() -> BadgeTabManager.getInstance().getBadgeNumAtIndex(NeMoimActivity.TAB_MOIM) == 2);
		assertEquals("2", ((TextView) main.findViewById(R.id.tvBadgeReqMoims)).getText().toString());
		ListView groups = main.findViewById(R.id.fragment_group).findViewById(R.id.mainTreeView);
		assertEquals(groups.getTop(), main.findViewById(R.id.fragment_group).findViewById(R.id.button_layout).getTop()); // the fixed bar floats over the list's header bar: one bar shown
		assertEquals(-1, row(groups, "Climbers")); // only invited: not yet in my tree

		// join Climbers from the invitations in the side drawer
		main.findViewById(R.id.main_slidemenu).performClick();
		main.findViewById(R.id.ll_request_moims).performClick();
		AddrbookSelectActivity invited = next(main, AddrbookSelectActivity.class);
		ListView lv = invited.findViewById(R.id.lv_addrbook);
		byText(lv.getAdapter().getView(row(lv, "Climbers"), null, lv), invited.getString(R.string.lb_common_join)).performClick();
		await(() -> row(groups, "Climbers") >= 0 && BadgeTabManager.getInstance().getBadgeNumAtIndex(NeMoimActivity.TAB_MOIM) == 1);
		assertEquals(-1, row(groups, "Runners"));

		int r = row(groups, "Climbers"); // unfold the group: its members under it
		groups.getAdapter().getView(r, null, groups).findViewById(R.id.treeview_list_item_image_layout).performClick();
		await(() -> groups.getAdapter().getCount() > r + 1);
		assertTrue(row(groups, main.getString(R.string.lb_common_group)) < r); // under the groups heading
		groups.showContextMenuForChild(groups.getChildAt(0)); // a long press on the list's header bar: no menu, no crash
	}

	@Test
	public void makeAGroupWithPhotoAndMemberThenSeeItInTheList() throws Exception {
		NeMoimActivity main = register("01055501000", "Owner"); // a new user, right after the app's own first sync
		NearWifiTest.onWifi(main, "HomeNet", "aa:bb:cc:00:00:01"); // the phone joins a Wi-Fi, which the app keeps as joined
		main.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		((TabHost) main.findViewById(android.R.id.tabhost)).setCurrentTab(NeMoimActivity.TAB_MOIM);
		main.findViewById(R.id.fragment_group).findViewById(R.id.btnSTF0).performClick();
		NewMoimInputActivity in = next(main, NewMoimInputActivity.class);
		((EditText) in.findViewById(R.id.edtMoimTitle)).setText("Hikers");

		// photo: picked from the album (a picture in the phone's media store), then cropped on the crop screen
		in.findViewById(R.id.iv_profile).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		Intent pick = shadowOf(in).getNextStartedActivity();
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		shadowOf(in).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(StartTest.galleryPicture("hike.jpg", 400, 300)));
		Intent cropIt = shadowOf(in).getNextStartedActivity();
		CropImage crop = Robolectric.buildActivity(CropImage.class, cropIt).setup().get();
		byText(crop.getWindow().getDecorView(), crop.getString(R.string.lb_save)).performClick();
		shadowOf(in).receiveResult(cropIt, shadowOf(crop).getResultCode(), null);

		in.findViewById(R.id.ctbar_btnright).performClick();
		NewMoimInputStep1Activity step1 = next(in, NewMoimInputStep1Activity.class);
		step1.findViewById(R.id.cbIsSearch).performClick(); // others may find it
		step1.findViewById(R.id.cbAddWifiInfo).performClick(); // its Wi-Fi, picked from the joined ones
		Intent pickWifi = shadowOf(step1).getNextStartedActivityForResult().intent;
		WifiSelectTargetActivity wifis = Robolectric.buildActivity(WifiSelectTargetActivity.class, pickWifi).setup().get();
		ListView joined = ((PullToRefreshListView) wifis.findViewById(R.id.mylist)).getRefreshableView();
		joined.getAdapter().getView(row(joined, "HomeNet"), null, joined).findViewById(R.id.rbSelect).performClick();
		wifis.getWindow().findViewById(R.id.ctbar_btnright).performClick();
		shadowOf(step1).receiveResult(pickWifi, shadowOf(wifis).getResultCode(), shadowOf(wifis).getResultIntent());
		step1.findViewById(R.id.ctbar_btnright).performClick();
		FriendsInviteActivity invite = next(step1, FriendsInviteActivity.class);
		invite.findViewById(R.id.ll_invite_input).performClick();
		Dialog d = ShadowDialog.getLatestDialog();
		((EditText) d.findViewById(R.id.edtMembName)).setText("Friend");
		((EditText) d.findViewById(R.id.edtMembPhone)).setText("01055502000");
		d.findViewById(R.id.positiveButton).performClick();
		invite.findViewById(R.id.ctbar_btnright).performClick();

		ListView groups = main.findViewById(R.id.fragment_group).findViewById(R.id.mainTreeView);
		await(() -> row(groups, "Hikers") >= 0);
		assertTrue(((MoimNodeTV) groups.getAdapter().getItem(row(groups, "Hikers"))).getMoim().getPhotoid() > 0);
		main.findViewById(R.id.main_slidemenu).performClick(); // the side drawer
		main.findViewById(R.id.ll_sent_moims).performClick();
		SentMoimListActivity sent = next(main, SentMoimListActivity.class);
		assertTrue(row(((PullToRefreshListView) sent.findViewById(R.id.listview_board)).getRefreshableView(), "Friend") >= 0);

		// the Nearby tab's Wi-Fi spots list the groups of the Wi-Fi the phone is on
		StartTest.onTop(main.getComponentName());
		((TabHost) main.findViewById(android.R.id.tabhost)).setCurrentTab(NeMoimActivity.TAB_WIFI);
		View near = main.findViewById(R.id.fragment_wifi);
		near.findViewById(R.id.button_layout_wifitab).findViewById(R.id.btnSTF2).performClick();
		await(() -> near.findViewById(R.id.mylist) != null && row(((PullToRefreshListView) near.findViewById(R.id.mylist)).getRefreshableView(), "Hikers") >= 0);
	}

	@Test
	public void cancellingOneSentInvitationLeavesTheOthers() throws Exception {
		NeMoimActivity main = register("01055508000", "Owner");
		MoimCalendarTest.makeGroup(main, "Cooks", "Kim", "01055508001");
		MoimCalendarTest.makeGroup(main, "Bakers", "Lee", "01055508002");
		main.findViewById(R.id.main_slidemenu).performClick();
		main.findViewById(R.id.ll_sent_moims).performClick();
		SentMoimListActivity sent = next(main, SentMoimListActivity.class);
		ListView lv = ((PullToRefreshListView) sent.findViewById(R.id.listview_board)).getRefreshableView();
		byText(lv.getAdapter().getView(row(lv, "Kim"), null, lv), sent.getString(R.string.lb_reqcancel)).performClick();
		byText(lv.getAdapter().getView(row(lv, "Lee"), null, lv), sent.getString(R.string.lb_reqretry)).performClick(); // before the answer: Lee is asked again by SMS
		await(() -> row(lv, "Kim") < 0 || row(lv, "Lee") < 0);
		assertEquals(-1, row(lv, "Kim"));
		assertTrue(row(lv, "Lee") >= 0);
	}

	@Test
	public void noticesOfAChannelTheServerDoesNotHaveCloseWithItsMessage() throws Exception {
		register("01055507000", "Reader");
		MoimInfo channel = new MoimInfo(1, "0", "News", "", MoimDBAdapter.MoimColumns.STATUS_ACCEPTED, 0, "", "", 1, 1, -1);
		channel.moimType = MoimDBAdapter.MoimColumns.MOIMTYPE_CHANNEL;
		channel.moimCopk = 12; // as the list's channel row sends it
		MoimNotiActivity noti = Robolectric.buildActivity(MoimNotiActivity.class, new Intent().putExtra("moimInfo", channel)).setup().get();
		assertEquals("The channel is closed.", dialogText()); // as the backend answers for a channel it does not have
		ShadowDialog.getLatestDialog().findViewById(R.id.positiveButton).performClick();
		assertTrue(noti.isFinishing());
	}
}

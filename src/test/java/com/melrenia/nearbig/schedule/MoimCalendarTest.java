package com.melrenia.nearbig.schedule;

import static com.melrenia.nearbig.StartTest.*;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.melrenia.nearbig.FriendsInviteActivity;
import com.melrenia.nearbig.NeMoimActivity;
import com.melrenia.nearbig.NewMoimInputActivity;
import com.melrenia.nearbig.NewMoimInputStep1Activity;
import com.melrenia.nearbig.R;
import com.melrenia.nearbig.data.MoimNodeTV;
import com.melrenia.util.DateTimeUtil;

import hirondelle.date4j.DateTime;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/** A group's calendar, opened from the group's long-press menu: the schedules added there are marked and listed in the month. */
@RunWith(RobolectricTestRunner.class)
public class MoimCalendarTest {

	/** The user makes a group with the title through the screens, inviting the one {name, phone} given or nobody; returns the group tab's tree once it shows the group. */
	public static ListView makeGroup(NeMoimActivity main, String title, String... invitee) throws Exception {
		((TabHost) main.findViewById(android.R.id.tabhost)).setCurrentTab(NeMoimActivity.TAB_MOIM);
		main.findViewById(R.id.fragment_group).findViewById(R.id.btnSTF0).performClick();
		NewMoimInputActivity in = next(main, NewMoimInputActivity.class);
		((EditText) in.findViewById(R.id.edtMoimTitle)).setText(title);
		in.findViewById(R.id.ctbar_btnright).performClick();
		NewMoimInputStep1Activity step1 = next(in, NewMoimInputStep1Activity.class);
		step1.findViewById(R.id.ctbar_btnright).performClick();
		FriendsInviteActivity invite = next(step1, FriendsInviteActivity.class);
		if (invitee.length == 2) {
			invite.findViewById(R.id.ll_invite_input).performClick();
			((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.edtMembName)).setText(invitee[0]);
			((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.edtMembPhone)).setText(invitee[1]);
			ShadowDialog.getLatestDialog().findViewById(R.id.positiveButton).performClick();
		}
		invite.findViewById(R.id.ctbar_btnright).performClick();
		ListView groups = main.findViewById(R.id.fragment_group).findViewById(R.id.mainTreeView);
		await(() -> row(groups, title) >= 0);
		return groups;
	}

	/** Position of the group's row in the tree, -1 if it has none. */
	static int row(ListView groups, String title) {
		for (int i = 0; i < groups.getAdapter().getCount(); i++) {
			Object node = groups.getAdapter().getItem(i);
			if (node instanceof MoimNodeTV && ((MoimNodeTV) node).getType() == 1 && title.equals(((MoimNodeTV) node).getMoim().getTitle())) return i;
		}
		return -1;
	}

	/** Taps Add on the group's calendar, writes the title and saves; the calendar gets the editor's result. Gives the end day the editor proposed. */
	static String add(MoimCalendarActivity cal, String title) throws Exception {
		cal.findViewById(R.id.ctbar_btnright).performClick();
		ShadowActivity.IntentForResult it = shadowOf(cal).getNextStartedActivityForResult();
		Activity edit = Robolectric.buildActivity(EditMoimScheduleActivity.class, it.intent).setup().get();
		((EditText) edit.findViewById(R.id.etTitle)).setText(title);
		edit.findViewById(R.id.ctbar_btnright).performClick();
		await(edit::isFinishing); // saved on the backend
		shadowOf(cal).receiveResult(it.intent, shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
		return ((TextView) edit.findViewById(R.id.tvEndDate)).getText().toString();
	}

	@Test
	public void aGroupsCalendarFromItsMenuListsTheSchedulesAddedThere() throws Exception {
		restart();
		NeMoimActivity main = register("01055508100", "Me");
		ListView groups = makeGroup(main, "Hiking");
		int r = row(groups, "Hiking");
		groups.setSelection(r); // scrolled to
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); // a frame lays the row out
		groups.getChildAt(r - groups.getFirstVisiblePosition()).performLongClick(); // the group's menu
		AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(main.getString(R.string.ctxmenu_view_calendar), menu.getListView().getAdapter().getItem(3).toString());
		shadowOf(menu).clickOnItem(3);
		MoimCalendarActivity cal = next(main, MoimCalendarActivity.class);
		add(cal, "Picnic");
		String end = add(cal, "Dinner");

		String today = DateTimeUtil.getFormatString("yyyy-MM-dd");
		// the month marks today, and tomorrow when the proposed hour (the next whole one) ends at midnight
		String tomorrow = new DateTime(today).plusDays(1).format("YYYY-MM-DD");
		boolean late = !end.equals(DateTimeUtil.getFormatString("yyyy.M.d(E)"));
		assertEquals("[" + today + (late ? ", " + tomorrow : "") + "]", cal.hasDataDates.toString());
		ListView list = ((PullToRefreshListView) cal.findViewById(R.id.mylist)).getRefreshableView();
		int h = list.getHeaderViewsCount(); // the pull-to-refresh loading row
		assertEquals(h + (late ? 6 : 3), list.getAdapter().getCount()); // today's label, then its two schedules (and tomorrow's)
		assertEquals(today, ((TextView) list.getAdapter().getView(h, null, list).findViewById(R.id.tvLabelTitle)).getText());
		assertEquals("Picnic", ((TextView) list.getAdapter().getView(h + 1, null, list).findViewById(R.id.tvTitle)).getText());
		assertEquals("Dinner", ((TextView) list.getAdapter().getView(h + 2, null, list).findViewById(R.id.tvTitle)).getText());
	}
}

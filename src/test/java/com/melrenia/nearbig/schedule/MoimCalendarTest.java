package com.melrenia.nearbig.schedule;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.melrenia.nearbig.R;
import com.melrenia.nearbig.conf.NMConfiguration;
import com.melrenia.nearbig.data.MoimInfo;
import com.melrenia.nearbig.data.MoimScheduleItem;
import com.melrenia.nearbig.db.MoimDBAdapter;
import com.melrenia.util.ByteUtils;
import com.melrenia.util.DateTimeUtil;

import hirondelle.date4j.DateTime;

import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The calendar as the main screen's menu opens it: this month, its days with schedules marked and listed. */
@RunWith(RobolectricTestRunner.class)
public class MoimCalendarTest {

	@Test
	public void monthMarksAndListsTheDaysWithSchedules() {
		Context ctx = RuntimeEnvironment.getApplication();
		MoimDBAdapter dba = MoimDBAdapter.getInstance(ctx);
		dba.reset();
		NMConfiguration.getInstance(ctx).setUOPK(77);
		long mid = dba.insertMoim(new MoimInfo(-1, "100", "Hiking", null, 1, 77, "Me", "0100", 1));
		Calendar noon = DateTimeUtil.toCalendar(DateTimeUtil.getFormatString("yyyyMMdd") + "120000", "yyyyMMddHHmmss");
		MoimScheduleItem item = new MoimScheduleItem();
		item.setMsSeq(5);
		item.setMoimId(mid);
		item.setOwnerUopk(77);
		item.setStrCal("T:" + ByteUtils.toHexString("Picnic".getBytes()) + ";S:"
				+ DateTimeUtil.getFormatedDateGMTZero(noon.getTime(), "yyyyMMddHHmmss") + ";E:"
				+ DateTimeUtil.getFormatedDateGMTZero(noon.getTime(), "yyyyMMddHHmmss") + ";J:0;");
		MoimScheduleUtil.replaceMoimSchedule(ctx, item, 0);

		MoimCalendarActivity a = Robolectric.buildActivity(MoimCalendarActivity.class,
				new Intent().putExtra("_view_type", MoimCalendarActivity.VIEW_TYPE_ALL)).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		String day = DateTimeUtil.getFormatedDate(noon.getTime(), "yyyy-MM-dd");
		assertEquals("[" + new DateTime(day) + "]", a.hasDataDates.toString());

		ListView list = ((PullToRefreshListView) a.findViewById(R.id.mylist)).getRefreshableView();
		int h = list.getHeaderViewsCount();	// the pull-to-refresh loading row
		assertEquals(h + 2, list.getAdapter().getCount());	// the day's label, then its schedule
		assertEquals(day, ((TextView) list.getAdapter().getView(h, null, list).findViewById(R.id.tvLabelTitle)).getText());
		View row = list.getAdapter().getView(h + 1, null, list);
		assertEquals("Picnic", ((TextView) row.findViewById(R.id.tvTitle)).getText());
		list.performItemClick(row, h + 1, h + 1);
		Intent open = shadowOf(a).getNextStartedActivityForResult().intent;
		assertEquals(MoimScheduleViewActivity.class.getName(), open.getComponent().getClassName());
		assertEquals(5, ((MoimScheduleItem) open.getParcelableExtra("_moimScheduleItem")).getMsSeq());
	}
}

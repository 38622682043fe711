package com.melrenia.nearbig.schedule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import backend.Backend;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.melrenia.nearbig.NeMoimActivity;
import com.melrenia.nearbig.R;
import com.melrenia.nearbig.conf.NMConfiguration;
import com.melrenia.nearbig.data.MoimInfo;
import com.melrenia.nearbig.data.MoimScheduleItem;
import com.melrenia.nearbig.db.MoimDBAdapter;
import com.melrenia.nearbig.manager.MoimDataManager;
import com.melrenia.nearbig.protocol.MoimProtocolHelper;
import com.melrenia.nearbig.protocol.MoimResponse;
import com.melrenia.nearbig.protocol.ProtocolTools;
import com.melrenia.util.ByteUtils;
import com.melrenia.util.DateTimeUtil;
import com.melrenia.util.PropertyUtil;

import java.util.Date;
import java.util.function.BooleanSupplier;

import kankan.wheel.widget.WheelView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** A group's schedules through the backend replacement: add, repeat and edit one; attend one and list who attends. */
@RunWith(RobolectricTestRunner.class)
public class MoimScheduleGroupTest {
	Context ctx;
	MoimInfo moim;

	/** A registered account (certified by the SMS the backend sent) that owns an open group. */
	@Before
	public void signUpAndOpenAGroup() {
		Backend.start();
		ctx = RuntimeEnvironment.getApplication();
		NeMoimActivity.setContextAss(ctx);	// as the running MoimService does
		MoimDBAdapter.getInstance(ctx).reset();
		PropertyUtil.getInstance(ctx).setPropertyInt("firstWorkJob", 9);	// the first sync is done
		NMConfiguration conf = NMConfiguration.getInstance(ctx);
		conf.setScountryCode("KR");
		conf.setPhoneNum("01060009000");
		conf.setUserName("Me");
		String phone = conf.getPhoneCountryNum();
		assertTrue(MoimProtocolHelper.requestCertNum("2", phone, "pw", "", "KR", "0", false).isSuccess());
		MoimResponse reg = MoimProtocolHelper.registerUser("2", Backend.lastMessageTo(phone), phone, "pw", "", "KR", "0", "", "0", false);
		conf.setUOPK(ProtocolTools.getLongValue(reg.getParamMap(0), "uopk", 0));
		conf.setUDPK(ProtocolTools.getLongValue(reg.getParamMap(0), "udpk", 0));
		String gpk = ProtocolTools.getStringValue(MoimProtocolHelper.makeNewMoim("Hiking", "", "", "0", "", "0", "1", "", "", "0",
				"999", "999", "", "", "", "N", "", false).getParamMap(0), "gpk");
		MoimProtocolHelper.setPendigMoimState(gpk, "1", false);
		long id = MoimDBAdapter.getInstance(ctx).insertMoim(new MoimInfo(-1, gpk, "Hiking", null, 1, conf.getUOPK(), "Me", phone, 1));
		moim = MoimDataManager.getInstance(ctx).getMoimInfo(id);
	}

	static void waitFor(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		assertTrue(done.getAsBoolean());
	}

	static void save(Activity edit) throws InterruptedException {
		edit.getWindow().findViewById(R.id.ctbar_btnright).performClick();
		waitFor(edit::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());
	}

	/** The picker dialog the editor shows, with its wheels turned to the given items. */
	static View pick(Activity edit, int field, String tag, int[] wheels, int... items) {
		edit.findViewById(field).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		View picker = ((DialogFragment) edit.getFragmentManager().findFragmentByTag(tag)).getView();
		for (int i = 0; i < items.length; i++) ((WheelView) picker.findViewById(wheels[i])).setCurrentItem(items[i]);
		return picker;
	}

	String days() {
		Cursor c = MoimDBAdapter.getInstance(ctx).getDatabase().rawQuery("select stTime from MoimScheduleDay order by stTime limit 3", null);
		StringBuilder days = new StringBuilder();
		while (c.moveToNext()) days.append(DateTimeUtil.getFormatedDate(new Date(c.getLong(0) * 1000), "yyyyMMdd HH:mm|"));
		c.close();
		return days.toString();
	}

	@Test
	public void addAWeeklyScheduleOnALunarDateThenEditIt() throws Exception {
		Activity edit = Robolectric.buildActivity(EditMoimScheduleActivity.class, new Intent().putExtra("_moimInfo", moim)).setup().get();
		((EditText) edit.findViewById(R.id.etTitle)).setText("Picnic");
		View day = pick(edit, R.id.tvStDate, "DayPickerDialog", new int[] { R.id.wvYear, R.id.wvMonth, R.id.wvDay }, 2030 - 1900, 0, 6);
		((CheckBox) day.findViewById(R.id.cb_lunar)).setChecked(true);	// 2030-01-07, a Monday, taken as its lunar date
		day.findViewById(R.id.positiveButton).performClick();
		pick(edit, R.id.tvStTime, "TimePickerDialog", new int[] { R.id.wvHour, R.id.wvMinute }, 10, 0)
				.findViewById(R.id.positiveButton).performClick();
		edit.findViewById(R.id.tvRepeatRule).performClick();
		shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(2);	// every week on its weekday
		save(edit);
		assertEquals("20300107 10:00|20300114 10:00|20300121 10:00|", days());

		// the whole series opened again shows its lunar date; a new title is saved and the days stay
		Cursor c = MoimDBAdapter.getInstance(ctx).getDatabase().rawQuery("select msSeq from MoimSchedule", null);
		c.moveToFirst();
		long msSeq = c.getLong(0);
		c.close();
		edit = Robolectric.buildActivity(EditMoimScheduleActivity.class, new Intent().putExtra("_moimInfo", moim)
				.putExtra("_moimScheduleItem", MoimScheduleUtil.getMoimScheduleItemAndFirstDay(ctx, msSeq))).setup().get();
		String shown = ((TextView) edit.findViewById(R.id.tvStDate)).getText().toString();
		assertTrue(shown, shown.endsWith("(" + edit.getString(R.string.lb_common_lunarshort) + ")"));
		((EditText) edit.findViewById(R.id.etTitle)).setText("Beach");
		save(edit);
		assertEquals("Beach", ProtocolTools.parseCalendar(MoimScheduleUtil.getMoimScheduleItemAndFirstDay(ctx, msSeq).getStrCal()).get("T"));
		assertEquals("20300107 10:00|20300114 10:00|20300121 10:00|", days());
	}

	@Test
	public void viewAScheduleAttendAndListWhoAttends() throws Exception {
		long st = System.currentTimeMillis() / 1000 + 86400;
		String ezCal = "T:" + ByteUtils.toHexString("Picnic".getBytes()) + ";S:" + DateTimeUtil.getFormatedDateGMTZero(new Date(st * 1000), "yyyyMMddHHmmss")
				+ ";E:" + DateTimeUtil.getFormatedDateGMTZero(new Date(st * 1000 + 3600000), "yyyyMMddHHmmss") + ";J:0;";
		MoimResponse added = MoimProtocolHelper.addMoimSchedule(moim.getGPK(), "" + st, "" + (st + 3600), ezCal, "Y", "N", "N", "0", "", "", false);
		MoimScheduleItem item = new MoimScheduleItem();	// stored as MoimDataManager stores the reply
		item.setMsSeq(ProtocolTools.getLongValue(added.getParamMap(0), "PL2", 0));
		item.setMoimId(moim.getId());
		item.setOwnerUopk(NMConfiguration.getInstance(ctx).getUOPK());
		item.setStrCal(ezCal);
		item.setAttendYn("Y");
		MoimScheduleUtil.replaceMoimSchedule(ctx, item, 0);

		Activity view = Robolectric.buildActivity(MoimScheduleViewActivity.class, new Intent().putExtra("_moimInfo", moim)
				.putExtra("_moimScheduleItem", MoimScheduleUtil.getMoimScheduleItemAndFirstDay(ctx, item.getMsSeq()))).setup().get();
		final TextView attending = (TextView) view.findViewById(R.id.tvAttendYList);
		assertEquals("Picnic", ((TextView) view.findViewById(R.id.etTitle)).getText().toString());
		assertEquals("0", attending.getText().toString());
		((CheckBox) view.findViewById(R.id.cbAttendY)).setChecked(true);
		waitFor(() -> "1".equals(attending.getText().toString()));

		attending.performClick();
		Activity list = Robolectric.buildActivity(MoimScheduleAttendUserListActivity.class, shadowOf(view).getNextStartedActivity()).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		ListView rows = ((PullToRefreshListView) list.findViewById(R.id.mylist)).getRefreshableView();
		assertEquals("Me", ((TextView) rows.getAdapter().getView(rows.getHeaderViewsCount(), null, rows).findViewById(R.id.tvAddrbookName)).getText().toString());
	}
}

package com.melrenia.nearbig.board;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import backend.Backend;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.melrenia.nearbig.NeMoimActivity;
import com.melrenia.nearbig.R;
import com.melrenia.nearbig.conf.NMConfiguration;
import com.melrenia.nearbig.data.MoimInfo;
import com.melrenia.nearbig.db.MoimDBAdapter;
import com.melrenia.nearbig.manager.MoimDataManager;
import com.melrenia.nearbig.protocol.BoardProtocolHelper;
import com.melrenia.nearbig.protocol.MoimProtocolHelper;
import com.melrenia.nearbig.protocol.MoimResponse;
import com.melrenia.nearbig.protocol.ProtocolTools;
import com.melrenia.util.PropertyUtil;

import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BoardTest {
	Context ctx;
	MoimInfo moim;

	@Before
	public void signUpAndOpenAGroup() {
		Backend.start();
		ctx = RuntimeEnvironment.getApplication();
		NeMoimActivity.setContextAss(ctx);
		MoimDBAdapter.getInstance(ctx).reset();
		PropertyUtil.getInstance(ctx).setPropertyInt("firstWorkJob", 9);
		NMConfiguration conf = NMConfiguration.getInstance(ctx);
		conf.setScountryCode("KR");
		conf.setPhoneNum("01060009001");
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
		for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		assertTrue(done.getAsBoolean());
	}

	static void dump(View v, String ind) {
		String id = v.getId() > 0 ? v.getResources().getResourceEntryName(v.getId()) : "";
		System.out.println(ind + v.getClass().getSimpleName() + " " + id + (v instanceof TextView ? " '" + ((TextView) v).getText() + "'" : "") + (v.getVisibility() != 0 ? " hidden" : ""));
		if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) dump(((ViewGroup) v).getChildAt(i), ind + "  ");
	}

	@Test
	public void readBoard() throws Exception {
		System.out.println("ADD " + BoardProtocolHelper.add("", "hello board", "0", "", "", "", "", "1;" + moim.getGPK() + "%", "", "", null, null, null, null, "", "N", "0", null, false).isSuccess());
		Activity a = Robolectric.buildActivity(BoardListViewLmActivity.class, new Intent(ctx, BoardListViewLmActivity.class).putExtra("_isPopup", true).putExtra("moimInfo", moim)).setup().get();
		ListView lv = ((PullToRefreshListView) a.findViewById(R.id.listview_board)).getRefreshableView();
		Thread.sleep(2000);
		shadowOf(Looper.getMainLooper()).idle();
		System.out.println("COUNT " + lv.getAdapter().getCount());
		for (int i = 0; i < lv.getAdapter().getCount(); i++) dump(lv.getAdapter().getView(i, null, lv), "");
	}
}

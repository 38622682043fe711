package com.melrenia.nearbig.auth;

import static com.melrenia.nearbig.StartTest.await;
import static com.melrenia.nearbig.StartTest.login;
import static com.melrenia.nearbig.StartTest.next;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import com.melrenia.nearbig.NeMoimActivity;
import com.melrenia.nearbig.R;
import com.melrenia.nearbig.StartTest;
import com.melrenia.nearbig.conf.NMConfiguration;
import com.melrenia.nearbig.db.MoimDBAdapter;
import com.melrenia.nearbig.protocol.MoimProtocolHelper;
import com.melrenia.nearbig.protocol.ProtocolTools;
import com.melrenia.util.ByteUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** A user whose phone number changed takes the account to the new number from the first screen. */
@RunWith(RobolectricTestRunner.class)
public class ChangeNumberTest {
	/** Hands the result of the screen that finished back to the one that started it. */
	static void back(Activity caller, Activity done) throws Exception {
		await(done::isFinishing);
		shadowOf(caller).receiveResult(done.getIntent(), shadowOf(done).getResultCode(), shadowOf(done).getResultIntent());
	}

	@Test
	public void theAccountMovesToTheNewNumber() throws Exception {
		StartTest.restart();
		String uopk = login("01055508000", "Mover")[0]; // the account, made on the old phone with the old number
		MoimDBAdapter.getInstance(null).reset(); // this new phone has none yet
		NMConfiguration.getInstance(null).reset();

		Activity a = Robolectric.buildActivity(NeMoimActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
		AuthMain main = next(a, AuthMain.class);
		((EditText) main.findViewById(R.id.edPhone)).setText("01055508001");
		main.findViewById(R.id.btnPrevUser).performClick(); // "My phone number changed"
		AuthTerms terms = next(main, AuthTerms.class);
		((CheckBox) terms.findViewById(R.id.cbAG1)).setChecked(true);
		((CheckBox) terms.findViewById(R.id.cbAG2)).setChecked(true);
		terms.findViewById(R.id.btnNext).performClick();
		AuthCertNum cert = next(terms, AuthCertNum.class);
		String phone = NMConfiguration.getInstance(cert).getPhoneCountryNum(); // the new number gets the certification number
		await(() -> backend.Backend.lastMessageTo(phone) != null);
		((EditText) cert.findViewById(R.id.edtCertNum)).setText(backend.Backend.lastMessageTo(phone));
		cert.findViewById(R.id.btnNext).performClick();
		back(terms, cert);
		back(main, terms);

		AuthChangeNum change = next(main, AuthChangeNum.class);
		((EditText) change.findViewById(R.id.edPrevPhone)).setText("01055508000");
		((EditText) change.findViewById(R.id.edAuthEmail)).setText("01055508000@mail.test");
		((EditText) change.findViewById(R.id.edAuthPwd)).setText("pw1234");
		change.findViewById(R.id.btnNext).performClick();
		NeMoimActivity moved = next(change, NeMoimActivity.class);
		assertEquals(uopk, String.valueOf(NMConfiguration.getInstance(moved).getUOPK()));

		// the account now answers to the new number: a friend's invitation to it reaches the account
		login("01055508002", "Friend");
		String gpk = ProtocolTools.getStringValue(MoimProtocolHelper.makeNewMoim("Movers", "", "01055508001;" + ByteUtils.toHexString("M".getBytes()) + "%",
				"0", "", "0", "1", "", "", "0", "999", "999", "", "", "", "N", "", false).getParamMap(0), "gpk");
		String members = ProtocolTools.getStringValue(MoimProtocolHelper.getMoimMembers(gpk, false).getParamMap(0), "targetUsers");
		assertTrue(members, members.contains("%" + uopk + ";"));
	}

	@Test
	public void theChosenCountryStaysWhenTheUserComesBackFromTheTerms() throws Exception {
		StartTest.restart();
		StartTest.phone();
		Activity a = Robolectric.buildActivity(NeMoimActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
		AuthMain main = next(a, AuthMain.class);
		Spinner sp = main.findViewById(R.id.spPhoneCountry);
		int korea = ((com.melrenia.util.EzCountryCodeUtil.CountryCodeAdapter) sp.getAdapter()).getPositionByCountryCode("KR");
		sp.setSelection(korea); // not the phone's own country (US)
		shadowOf(android.os.Looper.getMainLooper()).idle();
		((EditText) main.findViewById(R.id.edPhone)).setText("01055508200");
		main.findViewById(R.id.btnNewUser).performClick();
		AuthTerms terms = next(main, AuthTerms.class);
		terms.onBackPressed();
		AuthMain again = next(terms, AuthMain.class);
		assertEquals(korea, ((Spinner) again.findViewById(R.id.spPhoneCountry)).getSelectedItemPosition());
	}

	@Test
	public void aCameraThatReturnsNoPictureLeavesTheProfileScreenWorking() throws Exception {
		StartTest.restart();
		login("01055508100", "Camera");
		AuthSetProfile p = Robolectric.buildActivity(AuthSetProfile.class).setup().get();
		p.findViewById(R.id.iv_profile).performClick();
		shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(1); // camera
		Intent camera = shadowOf(p).getNextStartedActivity();
		shadowOf(p).receiveResult(camera, Activity.RESULT_OK, new Intent()); // the camera app hands back no picture
		((EditText) p.findViewById(R.id.et_name)).setText("Camera");
		NeMoimActivity.setContextAss(p); // as the app's start (its GCM registration) leaves it, for the birthday's text
		p.findViewById(R.id.btnBirth).performClick(); // a birthday is set too
		ShadowDialog.getLatestDialog().findViewById(R.id.positiveButton).performClick();
		p.findViewById(R.id.btnNext).performClick();
		Cursor c = MoimDBAdapter.getInstance(p).getDatabase().rawQuery("select birthday from moimConf", null);
		c.moveToFirst();
		String stored = c.getString(0);
		c.close();
		assertNotNull(NMConfiguration.getInstance(p).getBirthday());
		assertEquals(NMConfiguration.getInstance(p).getBirthday(), stored); // the stored settings keep it
		next(p, NeMoimActivity.class);
	}
}

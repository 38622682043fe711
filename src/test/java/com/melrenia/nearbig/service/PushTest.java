/*
 * Checks that actions taken for this phone's user on another phone reach the app as GCM pushes the
 * app acts on. The first test registers this user, logs in as a friend who invites the user to a
 * group, posts, and opens a chat with them. It then switches back and runs every queued
 * GCMIntentService start, collecting the pushes by type until three kinds have arrived. The second
 * test feeds GCMIntentService two chat pushes for different rooms directly and checks the
 * notification of the first.
 */
package com.melrenia.nearbig.service;

import static com.melrenia.nearbig.StartTest.as;
import static com.melrenia.nearbig.StartTest.await;
import static com.melrenia.nearbig.StartTest.login;
import static com.melrenia.nearbig.StartTest.register;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.widget.TextView;

import com.melrenia.nearbig.GCMIntentService;
import com.melrenia.nearbig.NeMoimActivity;
import com.melrenia.nearbig.R;
import com.melrenia.nearbig.StartTest;
import com.melrenia.nearbig.conf.NMConfiguration;
import com.melrenia.nearbig.protocol.BoardProtocolHelper;
import com.melrenia.nearbig.protocol.ChatProtocolHelper;
import com.melrenia.nearbig.protocol.MoimProtocolHelper;
import com.melrenia.nearbig.protocol.ProtocolTools;
import com.melrenia.util.AndroidTools;
import com.melrenia.util.ByteUtils;

import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Push: what happens for this phone's user on another phone reaches the app through GCM, and the app acts on it. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {
	@Test
	public void anInvitationAPostAndAChatMessageArePushed() throws Exception {
		Application app = StartTest.restart();
		NeMoimActivity main = register("01055507100", "Pushed");
		NMConfiguration conf = NMConfiguration.getInstance(main);
		// Built from the configuration in the same order the other tests' account arrays use, so
		// as(me) can switch back to this user later.
		String[] me = {String.valueOf(conf.getUOPK()), String.valueOf(conf.getUDPK()), conf.getPhoneNum()};
		// The user's country-form number is what the friend invites.
		String phone = conf.getPhoneCountryNum();
		while (shadowOf(app).getNextStartedService() != null); // what the app started itself

		login("01055507101", "Friend"); // on the friend's phone: an invitation, a post for everyone, a chat message
		// The invitee list is the number, ";", the hex of "P", then "%". The group's gpk is read
		// from the reply's first parameter map.
		String gpk = ProtocolTools.getStringValue(MoimProtocolHelper.makeNewMoim("Pushers", "", phone + ";" + ByteUtils.toHexString("P".getBytes()) + "%",
				"0", "", "0", "1", "", "", "0", "999", "999", "", "", "", "N", "", false).getParamMap(0), "gpk");
		MoimProtocolHelper.setPendigMoimState(gpk, "1", false);
		BoardProtocolHelper.add("Picnic", "Saturday at nine", "0", "", "", "", null, "0", "", "", null, null, null, null, "", "N", "0", null, false);
		// The chat room's only member is this user's UOPK, read from me[0].
		ChatProtocolHelper.makeChatRoom(0, "", new long[] {Long.parseLong(me[0])}, "hello", "N", "", "0", "0", "", "0", true, false);
		as(me);

		// GCM hands each message to the app's service, as Android starts it
		Map<String, Intent> pushed = new HashMap<>();
		await(() -> {
			// Drains every queued start in each round and runs only those aimed at
			// GCMIntentService. Pushes are keyed by "s", so a repeat of one kind replaces the
			// earlier one rather than counting twice.
			for (Intent it; (it = shadowOf(app).getNextStartedService()) != null; )
				if (GCMIntentService.class.getName().equals(it.getComponent().getClassName())) {
					pushed.put(it.getStringExtra("s"), it);
					Robolectric.buildService(GCMIntentService.class, it).create().startCommand(0, 1);
				}
			return pushed.size() == 3;
		});
		// The "msg" extra is URL-encoded as "sender:text".
		assertEquals("Friend:Picnic", URLDecoder.decode(pushed.get("B").getStringExtra("msg"), "UTF-8"));
		assertEquals("Friend:hello", URLDecoder.decode(pushed.get("C").getStringExtra("msg"), "UTF-8"));
		assertNotNull(shadowOf(app.getSystemService(NotificationManager.class)).getNotification(-1)); // the post is notified
		TextView invitations = main.findViewById(R.id.tvBadgeReqMoims);
		// The invitation shows up as a badge count of "1" on the main screen once the push has
		// been synced.
		await(() -> "1".equals(invitations.getText().toString())); // the invitation, synced on its push
	}

	@Test
	public void eachPushedChatNotificationOpensItsOwnRoom() throws Exception {
		Application app = StartTest.restart();
		// Sets only a UOPK, with no account registered, so the pushes are handled for user 77.
		NMConfiguration.getInstance(app).setUOPK(77);
		for (String rm : new String[] {"11", "12"}) // two rooms' messages, notified only ("av" F)
			Robolectric.buildService(GCMIntentService.class, new Intent("com.google.android.c2dm.intent.RECEIVE")
					.putExtra("s", "C").putExtra("av", "F").putExtra("rm", rm).putExtra("msg", "hi")).create().startCommand(0, 1);
		// Each room has its own notification id. Room 11's notification is read after room 12's
		// was posted, so it must not have been replaced.
		Notification older = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(AndroidTools.getChatRNUMNotiID("11"));
		assertEquals("11", shadowOf(older.contentIntent).getSavedIntent().getStringExtra("roomNum")); // tapping it opens room 11
	}
}

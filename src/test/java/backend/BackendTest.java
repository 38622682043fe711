/*
 * Drives the backend replacement through the app's own protocol helpers: each test registers fresh
 * accounts by phone number, then checks a login, a created group, a board post or a chat message
 * as the backend returns it. The configuration singleton holds the identity that every helper call
 * uses, so as() switches the acting user between calls. find() picks the response record carrying
 * a given output mode, optionally with a given value under a key.
 */
package backend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.melrenia.nearbig.conf.NMConfiguration;
import com.melrenia.nearbig.conf.ServerInfo;
import com.melrenia.nearbig.protocol.BaseResponse;
import com.melrenia.nearbig.protocol.BoardProtocolHelper;
import com.melrenia.nearbig.protocol.ChatProtocolHelper;
import com.melrenia.nearbig.protocol.MoimProtocolHelper;
import com.melrenia.nearbig.protocol.MoimResponse;
import com.melrenia.nearbig.protocol.PollingUDP;
import com.melrenia.nearbig.protocol.ProtocolTools;
import com.melrenia.util.ByteUtils;

import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The jobs of the backend replacement, each through the app's own protocol helpers. */
@RunWith(RobolectricTestRunner.class)
public class BackendTest {
	NMConfiguration conf;

	@Before
	public void setUp() {
		// Every test starts the backend and acts under country code KR.
		Backend.start();
		conf = NMConfiguration.getInstance(RuntimeEnvironment.getApplication());
		conf.setScountryCode("KR");
	}

	/** Registers a new account for the phone (certification by the SMS the backend sent) and acts as it. */
	long[] register(String phone, String email) {
		conf.setPhoneNum(phone);
		String out = conf.getPhoneCountryNum();
		// Registration needs the certification number, which is read back as the last message the
		// backend sent to that phone.
		assertTrue(MoimProtocolHelper.requestCertNum("2", out, "pw", email, "KR", "0", false).isSuccess());
		MoimResponse res = MoimProtocolHelper.registerUser("2", Backend.lastMessageTo(out), out, "pw", email, "KR", "0", "", "0", false);
		assertTrue(res.getResMsg(), res.isSuccess());
		// Record 0 carries the new account's two keys; a missing key reads as 0.
		long[] id = {ProtocolTools.getLongValue(res.getParamMap(0), "uopk", 0), ProtocolTools.getLongValue(res.getParamMap(0), "udpk", 0)};
		// Registering leaves the new account as the acting user, which the tests below rely on.
		as(id);
		return id;
	}

	void as(long[] id) {
		conf.setUOPK(id[0]);
		conf.setUDPK(id[1]);
	}

	/** The first record of that output mode, and with that value under key when one is given. */
	static Map find(BaseResponse res, String outputMode, String... keyValue) {
		for (int i = 0; i < res.getSizeOfParams(); i++) {
			Map m = res.getParamMap(i);
			// A record matches when its output mode is equal and, if a pair was given, its value
			// under keyValue[0] equals keyValue[1]; with no match the result is null.
			if (outputMode.equals(m.get(BaseResponse.KEY_OUTPUTMODE)) && (keyValue.length == 0 || keyValue[1].equals(m.get(keyValue[0])))) return m;
		}
		return null;
	}

	@Test
	public void registrationThenLogIn() {
		// Keys 0 and 0 act as an unregistered device, which the backend answers with result code
		// "5".
		as(new long[] {0, 0});
		assertEquals("5", MoimProtocolHelper.login(false).getResCode());	// an unregistered device
		register("01050001000", "reg@mail.test");
		MoimResponse login = MoimProtocolHelper.login(false);
		assertTrue(login.isSuccess());
		// A successful login returns a record with output mode 100.
		assertTrue(find(login, "100") != null);
	}

	@Test
	public void groupCreatedIsListed() {
		register("01050002000", "group@mail.test");
		MoimResponse made = MoimProtocolHelper.makeNewMoim("Hiking", "weekends", "", "0", "", "0", "1", "", "", "0", "999", "999", "", "", "", "N", "", false);
		String gpk = ProtocolTools.getStringValue(made.getParamMap(0), "gpk");
		// The group is put into state 1 before it is expected among the member's groups as a mode
		// 301 record.
		assertTrue(MoimProtocolHelper.setPendigMoimState(gpk, "1", false).isSuccess());
		Map listed = find(MoimProtocolHelper.getMyMoimList(false), "301");
		assertEquals(gpk, ProtocolTools.getStringValue(listed, "gpk"));
		assertEquals("Hiking", ProtocolTools.getStringValue(listed, "title"));
	}

	@Test
	public void boardPostIsReadBackByAnotherMember() {
		long[] writer = register("01050003000", "writer@mail.test");
		assertTrue(BoardProtocolHelper.add("t", "Saturday at nine", "0", "", "", "", null, "0", "", "", null, null, null, null, "", "N", "0", null, false).isSuccess());
		// Registering the reader switches the acting user, so the post is read by another member
		// and picked out by its writer's uopk among mode 103 records.
		register("01050003001", "reader@mail.test");
		Map post = find(BoardProtocolHelper.getListLM("-1", "-1", "0", "0", "20", "", false), "103", "write_uopk", String.valueOf(writer[0]));
		assertEquals("Saturday at nine", ProtocolTools.getStringValue(post, "contents"));
	}

	@Test
	public void chatMessageReachesTheOtherMemberAndItsPoll() throws Exception {
		// b is registered first, so a is the acting user when the room is made and sends "hello".
		long[] b = register("01050004001", "b@mail.test");
		long[] a = register("01050004000", "a@mail.test");
		PollingUDP poll = new PollingUDP(ServerInfo.POOLING_SVR, ServerInfo.POOLING_SVR_PORT, "", b[1]);
		poll.sendPacket();
		// The poll for b's device key reports no chat before the room exists and reports one
		// after, so the flag comes from the new message.
		assertFalse(poll.hasReceivedServerInfo(PollingUDP.PI_CHAT));
		assertTrue(ChatProtocolHelper.makeChatRoom(0, "", new long[] {b[0]}, "hello", "N", "", "0", "0", "", "0", true, false).isSuccess());
		poll.sendPacket();
		assertTrue(poll.hasReceivedServerInfo(PollingUDP.PI_CHAT));
		// Acting as b again receives the message a sent.
		as(b);
		Map msg = find(ChatProtocolHelper.recvMessage("", "", true, false), "0");
		assertEquals("hello", ProtocolTools.getStringValue(msg, "message"));
		assertEquals(a[0], ProtocolTools.getLongValue(msg, "senderUopk", 0));
	}
}

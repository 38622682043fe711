package com.melrenia.nearbig.protocol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.melrenia.nearbig.data.BaseMember;
import com.melrenia.util.AESCryptS;
import com.melrenia.util.ByteUtils;

import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The request and response codec of the protocol helpers, read back through ProtocolTools. */
@RunWith(RobolectricTestRunner.class)
public class ProtocolCodecTest {
	static final String KEY = "SERVICE_KEY_HERE";	// the seed key MoimProtocolHelper sends with

	static String hex(String s) {
		return ByteUtils.toHexString(s.getBytes());
	}

	static AESCryptS aes(int mode) throws Exception {
		AESCryptS aes = new AESCryptS(KEY);
		aes.init("AES/ECB/PKCS5Padding", mode);
		return aes;
	}

	@Test
	public void requestKeepsHeaderPlainAndHexesTextInsideAes() throws Exception {
		MoimRequest req = new MoimRequest();
		req.setParam(BaseRequest.HKEY_VERSION, "A1");
		req.setParam(BaseRequest.KEY_INPUTMODE, MoimRequest.IMODE_MOIM_NEW_MOIM);
		req.setParam(MoimRequest.getKey(MoimParams.KEY_TITLE), "우리 모임");
		String tcp = new String(req.getEncParams4Tcp(KEY));

		assertTrue(tcp.startsWith("version=A1&mParam="));
		assertEquals("inputMode=101&title=" + hex("우리 모임"), aes(Cipher.DECRYPT_MODE).decodeString(tcp.substring(18)));
	}

	@Test
	public void responseRecordsAreReadThroughProtocolToolsAndAnErrorKeepsItsCode() throws Exception {
		String rec = aes(Cipher.ENCRYPT_MODE).encodeString("outputMode=301&gpk=77&title=" + hex("우리 모임")
				+ "&PSX1=" + hex("메모") + "&PL1=5&PD1=37.5&PI2=x");
		MoimResponse res = new MoimResponse(KEY, "resCode=0&resMsg=&HPL1=9\n" + rec + "\nZZ" + hex("jpg") + "ZZ\n");

		assertTrue(res.isSuccess());
		assertEquals(9, res.getHPL1());
		Map m = res.getParamMap(0);
		assertEquals("301", ProtocolTools.getStringValue(m, MoimResponse.KEY_OUTPUTMODE));
		assertEquals(77, ProtocolTools.getLongValue(m, MoimResponse.getKey(MoimParams.KEY_MOIMGPK), 0));
		assertEquals("우리 모임", ProtocolTools.getStringValue(m, MoimResponse.getKey(MoimParams.KEY_TITLE)));
		assertEquals("메모", ProtocolTools.getStringValue(m, "PSX1"));
		assertEquals(5, ProtocolTools.getIntValue(m, "PL1", 0));
		assertEquals(37.5, ProtocolTools.getDoubleValue(m, "PD1", 999), 0);
		assertEquals(-1, ProtocolTools.getIntValue(m, "PI2", -1));	// unparsable
		assertEquals(999, ProtocolTools.getDoubleValue(m, "PD2", 999), 0);	// absent
		assertEquals("jpg", new String(ProtocolTools.convertThumbImage(
				ByteUtils.toBytesFromHexString(ProtocolTools.getStringValue(m, MoimResponse.KEY_THUMBIMG[0])))));

		MoimResponse err = new MoimResponse(KEY, "resCode=80009&resMsg=" + hex("연결 실패"));
		assertFalse(err.isSuccess());
		assertEquals("80009", err.getResCode());
		assertEquals("연결 실패", err.getResMsg());
		assertEquals(0, err.getSizeOfParams());
	}

	@Test
	public void calendarTextFieldsAreHexAndDurationsAddUp() {
		Map<String, String> cal = ProtocolTools.parseCalendar("T:" + hex("회의") + ";S:20240102030405;J:1;R:"
				+ hex("FREQ=WEEKLY;BYDAY=MO") + ";LP:37.1,127.2;");
		assertEquals("회의", cal.get("T"));
		assertEquals("20240102030405", cal.get("S"));
		assertEquals("FREQ=WEEKLY;BYDAY=MO", cal.get("R"));
		assertEquals("37.1,127.2", cal.get("LP"));
		assertEquals(5400000L, ProtocolTools.parseRFC2445Duration("PT1H30M"));
		assertEquals(90000000L, ProtocolTools.parseRFC2445Duration("P1DT1H"));
		assertEquals(0L, ProtocolTools.parseRFC2445Duration("1H"));
	}

	@Test
	public void shareTargetsSplitRegisteredMembersFromPhones() {
		BaseMember kim = new BaseMember(1, "0101", "Kim", "5", 1);
		BaseMember lee = new BaseMember("0102", "Lee");
		Map info = ProtocolTools.getShareFileTargetsInfos(2, null, new BaseMember[] {kim, lee});
		String pks = (String) info.get("_targetPks");

		assertEquals("2;5%20;0102%", pks);
		assertEquals("Kim,Lee", info.get("_targetNames"));
		assertEquals(1, ((List) info.get("_notreguser")).size());
		assertEquals("11;-1%", ProtocolTools.getShareFileTargets(11, "-1", null));
		String[] users = ProtocolTools.getTargetUsers(pks + ProtocolTools.getShareFileTargets(1, "9", null), ",");
		assertEquals("5", users[0]);
		assertEquals("'0102'", users[1]);
		assertTrue(ProtocolTools.isInTargets4Moim("9", "2;5%1;9%"));
		assertFalse(ProtocolTools.isInTargets4Moim("9", pks));
	}
}

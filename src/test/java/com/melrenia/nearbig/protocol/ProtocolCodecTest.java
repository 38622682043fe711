/*
 * Encodes a new-group request with MoimRequest and decrypts it with the same key to check the
 * plain header and the hex-encoded text field. The test then builds an encrypted response line and
 * reads it through MoimResponse and ProtocolTools, including typed values and an unparsable int.
 * Last, it checks that an error response reports its code and hex-decoded message and carries no
 * records.
 */
package com.melrenia.nearbig.protocol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.melrenia.util.AESCryptS;
import com.melrenia.util.ByteUtils;

import java.util.Map;

import javax.crypto.Cipher;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The request and response codec of the protocol helpers, read back through ProtocolTools. */
@RunWith(RobolectricTestRunner.class)
public class ProtocolCodecTest {
	static final String KEY = "SERVICE_KEY_HERE";	// the seed key MoimProtocolHelper sends with

	/**
	 * Hex of the string's bytes in the default charset, the form in which text fields travel.
	 */
	static String hex(String s) {
		return ByteUtils.toHexString(s.getBytes());
	}

	/**
	 * Both directions use AES/ECB/PKCS5Padding with KEY, so what the codec produces can be
	 * decrypted here and what is encrypted here can be read by it.
	 */
	static AESCryptS aes(int mode) throws Exception {
		AESCryptS aes = new AESCryptS(KEY);
		aes.init("AES/ECB/PKCS5Padding", mode);
		return aes;
	}

	@Test
	public void requestIsEncodedAndResponsesAreReadIncludingAnError() throws Exception {
		MoimRequest req = new MoimRequest();
		req.setParam(BaseRequest.HKEY_VERSION, "A1");
		req.setParam(BaseRequest.KEY_INPUTMODE, MoimRequest.IMODE_MOIM_NEW_MOIM);
		req.setParam(MoimRequest.getKey(MoimParams.KEY_TITLE), "우리 모임");
		String tcp = new String(req.getEncParams4Tcp(KEY));
		assertTrue(tcp.startsWith("version=A1&mParam="));	// header in clear, text fields hex inside the AES
		// The offset 18 is the length of "version=A1&mParam=" (11 + 7 characters), so the rest is
		// the encrypted parameters.
		assertEquals("inputMode=101&title=" + hex("우리 모임"), aes(Cipher.DECRYPT_MODE).decodeString(tcp.substring(18)));

		String rec = aes(Cipher.ENCRYPT_MODE).encodeString("outputMode=301&gpk=77&title=" + hex("우리 모임") + "&PD1=37.5&PI2=x");
		// A clear header line with the result code, then one encrypted line per record;
		// getParamMap(0) reads the first record.
		MoimResponse res = new MoimResponse(KEY, "resCode=0&resMsg=&HPL1=9\n" + rec + "\n");
		assertTrue(res.isSuccess());
		assertEquals(9, res.getHPL1());
		Map m = res.getParamMap(0);
		assertEquals("301", ProtocolTools.getStringValue(m, MoimResponse.KEY_OUTPUTMODE));
		assertEquals(77, ProtocolTools.getLongValue(m, MoimResponse.getKey(MoimParams.KEY_MOIMGPK), 0));
		assertEquals("우리 모임", ProtocolTools.getStringValue(m, MoimResponse.getKey(MoimParams.KEY_TITLE)));
		assertEquals(37.5, ProtocolTools.getDoubleValue(m, "PD1", 999), 0);
		assertEquals(-1, ProtocolTools.getIntValue(m, "PI2", -1));	// unparsable

		// The error response has only a header line, so it holds zero records, and its resMsg is
		// read back from hex.
		MoimResponse err = new MoimResponse(KEY, "resCode=80009&resMsg=" + hex("연결 실패"));
		assertFalse(err.isSuccess());
		assertEquals("80009", err.getResCode());
		assertEquals("연결 실패", err.getResMsg());
		assertEquals(0, err.getSizeOfParams());
	}
}

/*
 * Builds requests for the Jiin server and sends each one over its own TCP connection. Every public
 * call except sendFailRetry starts from getRequest, which fills the shared header and session
 * fields from the NMConfiguration singleton. Each call then adds its own fields and hands the
 * request to doPostHttp. doPostHttp encrypts the request, writes it with a four-byte length
 * prefix, reads a length-prefixed reply and wraps it in a JiinResponse. Failures are not thrown to
 * callers: they come back as a JiinResponse whose first line holds an error code and a hex-encoded
 * message.
 */
package com.melrenia.nearbig.protocol;

import com.melrenia.nearbig.NeMoimActivity;
import com.melrenia.nearbig.R;
import com.melrenia.nearbig.conf.NMConfiguration;
import com.melrenia.nearbig.conf.ServerInfo;
import com.melrenia.util.ByteUtils;
import com.melrenia.util.SocketUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.nio.channels.UnresolvedAddressException;
import java.util.Locale;

/**
 * 자넘 프로토콜 처리 헬퍼
 */
public class JiinProtocolHelper {
	public final static String TAG = "JiinProtocol";	

	/**
	 * Sends one request and blocks until the whole reply is read or an error occurs. The
	 * connection is opened and closed inside each call, so no socket state carries over from one
	 * call to the next.
	 */
	public static JiinResponse doPostHttp(JiinRequest req) {
		String result = null;
		SocketUtil su;
		byte[] param;
		byte[] packetSize;
		SocketChannel sc = null;
		try {
			// 호출
			su = new SocketUtil();
			// The body keeps the header fields readable and carries one encrypted parameter; see
			// JiinRequest.getEncParams4Tcp. The same key string is also passed to the JiinResponse
			// built at the end.
			param = req.getEncParams4Tcp("YOUR_16_BYTE_KEY");
			packetSize = ByteUtils.toBytes(param.length);
			sc = SocketChannel.open(new InetSocketAddress(ServerInfo.JIIN_SVR, ServerInfo.JIIN_SVR_PORT));
			// A frame is the length prefix followed by the body, so the buffer reserves four bytes
			// beyond param.length. The flip switches the buffer from filling to draining before
			// the write.
			ByteBuffer bb = ByteBuffer.allocate(param.length + 4);
			bb.put(packetSize);
			bb.put(param);
			bb.flip();
			su.write(sc, bb, 100, 100);
			
			// 응답
			ByteBuffer bResSize = ByteBuffer.allocate(4);
			// The reply starts with its own four-byte length, which is read before any body bytes.
			su.read(sc, bResSize, 100, 100);
			int resSize = ByteUtils.toInt(bResSize.array());
			// A negative length is turned into an IOException, so it ends up in the same 80009
			// error reply as any other I/O failure.
			if (resSize < 0) {
				throw new IOException("invalid response size: " + resSize);
			}
			
			ByteArrayOutputStream resOut = new ByteArrayOutputStream();
			// The body is read in chunks of at most 8192 bytes. Math.max keeps the capacity at 1
			// when resSize is 0; the loop then does not run and the result is an empty string.
			// Example: resSize 20000 gives a capacity of 8192 and, with full reads, chunks of
			// 8192, 8192 and 3616.
			ByteBuffer bRes = ByteBuffer.allocate(Math.max(1, Math.min(resSize, 8192)));
			int remaining = resSize;
			while (remaining > 0) {
				bRes.clear();
				// Capping the limit at the remaining count keeps a read from taking more bytes
				// than the reply length announced.
				bRes.limit(Math.min(remaining, bRes.capacity()));
				su.read(sc, bRes, 100, 100);
				bRes.flip();
				// After flip, the limit equals the number of bytes the read put into the buffer.
				int readLen = bRes.limit();
				// If a read yields no bytes, the loop stops and whatever was collected so far
				// becomes the result, shorter than resSize.
				if (readLen <= 0) {
					break;
				}
				resOut.write(bRes.array(), 0, readLen);
				remaining -= readLen;
			}
			// The bytes are decoded with the platform default charset.
			result = new String(resOut.toByteArray());
		} catch (UnresolvedAddressException addressException) {
			String msg = NeMoimActivity.getContext().getString(R.string.msg_error_server_connect) + "(io)";
			// The made-up reply has the same form as the server's first line. resMsg is
			// hex-encoded because JiinResponse._parse hex-decodes that field.
			result = "resCode=80009&resMsg="+ByteUtils.toHexString(msg.getBytes());
			addressException.printStackTrace();
		} catch (IOException e) {
			String msg = NeMoimActivity.getContext().getString(R.string.msg_error_server_connect) + "(io)";
			result = "resCode=80009&resMsg="+ByteUtils.toHexString(msg.getBytes());
			e.printStackTrace();
		} catch (Exception e) {
			// Code 80001 marks unexpected failures, while connection and I/O failures use 80009.
			String msg = NeMoimActivity.getContext().getString(R.string.msg_error_unprepared) + "(ex)";
			result = "resCode=80001&resMsg="+ByteUtils.toHexString(msg.getBytes());
			e.printStackTrace();
		} finally {
			// remote disconnect
			try {
				// If the connection was never opened, sc is still null here; the resulting
				// exception is swallowed, just like any failure to close.
				sc.close();
			} catch (Exception e) {
			}
		}
		
		// A response object is returned even on failure, so callers check its result code instead
		// of catching exceptions.
		return new JiinResponse("YOUR_16_BYTE_KEY", result);
	}
	
	public static JiinRequest getRequest(int inputmode) {
		return getRequest(inputmode, false);
	}
	
	/**
	 * Every request carries the same header and session fields, read from the NMConfiguration
	 * singleton. A null lock password or phone country number is sent as an empty string. The
	 * language is the default locale's language code in upper case, so "en" becomes "EN".
	 */
	public static JiinRequest getRequest(int inputmode, boolean QMode) {
		final JiinRequest req = new JiinRequest();
		final NMConfiguration conf = NMConfiguration.getInstance(null);
		req.setParam(JiinRequest.HKEY_VERSION, conf.getVersionOsProtocalver());		// 버전
		req.setParam(JiinRequest.HKEY_LANGCODE, Locale.getDefault().getLanguage().toUpperCase());			// 언어
		req.setParam(JiinRequest.KEY_INPUTMODE, Integer.toString(inputmode));				// 자님 서버 기능
		req.setParam(JiinRequest.KEY_USERUDPK, conf.getUDPK());
		req.setParam(JiinRequest.KEY_LOPWD, conf.getLockPasswd() != null ? conf.getLockPasswd() : "");	// 잠금패턴
		req.setParam(JiinRequest.KEY_CLIENTID, conf.getIMEI());
		req.setParam(JiinRequest.KEY_SHPHONE, conf.getPhoneCountryNum() != null ? conf.getPhoneCountryNum() : "");
		req.setParam(JiinRequest.KEY_P2P, conf.getPunchReadyStatus());
		req.setParam(JiinRequest.KEY_PCO, conf.getPunchLogoutChangedValue());

		// In QMode, lastMsgId is sent as -1 instead of the stored sync sequence.
		if (QMode) {
			req.setParam(JiinRequest.KEY_LASTMSGID, -1L);				// 메세지 ID (처리할 쪽에 해줌)
		} else {
			req.setParam(JiinRequest.KEY_LASTMSGID, conf.getSyncJiinSEQ());				// 메세지 ID
		}
		
		return req;
	}
	
	public static JiinResponse login(boolean bSSL) {
		final JiinRequest req = getRequest(JiinRequest.IMODE_JIIN_LOGIN);
		return doPostHttp(req);
	}
	
	/**
	 * General-purpose sender: command becomes the input mode, and target is added only when it is
	 * not null.
	 */
	public static JiinResponse sendComand(int command, int scMode, String target, boolean bSSL) {
		final JiinRequest req = getRequest(command);
		req.setParam(JiinRequest.KEY_SCMODE, scMode);							// 서버대기 모드
		if (target != null) {
			req.setParam(JiinRequest.KEY_TARGETPHONES, target);				// 자님정보
		}
		return doPostHttp(req);
	}
	
	public static JiinResponse addJiin(int scMode, String target, boolean bSSL) {
		final JiinRequest req = getRequest(JiinRequest.IMODE_JIIN_ADD);
		req.setParam(JiinRequest.KEY_SCMODE, scMode);							// 서버대기 모드
		if (target != null) {
			req.setParam(JiinRequest.KEY_TARGETPHONES, target);				// 자님정보
		}
		return doPostHttp(req);
	}

	public static JiinResponse changeName(String target, boolean bSSL) {
		final JiinRequest req = getRequest(JiinRequest.IMODE_JIIN_CHANGENAME);
		req.setParam(JiinRequest.KEY_TARGETPHONES, target);				// 자님정보
		return doPostHttp(req);
	}

	public static JiinResponse addJiinNInfo(String targetUopks, boolean QMode, boolean bSSL) {
		final JiinRequest req = getRequest(JiinRequest.IMODE_JIIN_ADDNINFO, QMode);
		req.setParam(JiinRequest.KEY_TARGETUOPKS, targetUopks);				// 자님정보
		return doPostHttp(req);
	}

	public static JiinResponse getProfilePhoto(long targetUopk, boolean QMode, boolean bSSL) {
		final JiinRequest req = getRequest(JiinRequest.IMODE_JIIN_PROFILEPHOTO, QMode);
		req.setParam(JiinRequest.KEY_TARGETUOPK, targetUopk);				// 자님정보
		return doPostHttp(req);
	}

	public static JiinResponse getProfilePhotoSRC(String targetUopk, boolean bSSL) {
		final JiinRequest req = getRequest(JiinRequest.IMODE_JIIN_PROFILEPHOTOSRC);
		req.setParam(JiinRequest.KEY_TARGETUOPK, targetUopk);				// 자님정보
		return doPostHttp(req);
	}

	public static JiinResponse getSecureKey(String targetUopks, String reqSecure, boolean bSSL) {
		final JiinRequest req = getRequest(JiinRequest.IMODE_JIIN_GETSECUREKEY);
		// PS1 and PI1 are general slot names; this mode puts the target list in PS1 and the
		// request value in PI1.
		req.setParam("PS1", targetUopks);							
		req.setParam("PI1", reqSecure);							
		return doPostHttp(req);
	}

	public static JiinResponse getFrndsList(String fType, String firstKey, String pageSize, boolean bSSL) {
		final JiinRequest req = getRequest(JiinRequest.IMODE_JIIN_FRNDSLIST);
		req.setParam("fType", fType);							
		req.setParam("firstKey", firstKey);						
		req.setParam("pageListSize", pageSize);						
		return doPostHttp(req);
	}

	public static JiinResponse sendFrndsMgmt(String scMode, String targetUopk, String targetPhones, boolean bSSL) {
		final JiinRequest req = getRequest(JiinRequest.IMODE_JIIN_FRNDSMGMT);
		req.setParam(JiinRequest.KEY_SCMODE, scMode);					
		req.setParam(JiinRequest.KEY_TARGETUOPKS, targetUopk);					
		if (targetPhones != null) {
			req.setParam("PS1", targetPhones);				
		}
		return doPostHttp(req);
	}
	
	public static JiinResponse sendFrndsReq(String targetPhones, boolean bSSL) {
		final JiinRequest req = getRequest(JiinRequest.IMODE_JIIN_FRNDSREQ);
		req.setParam(JiinRequest.KEY_TARGETPHONES, targetPhones);					
		return doPostHttp(req);
	}
	
	/**
	 * Resends a stored request. jobdata is parsed back into parameters instead of being built by
	 * getRequest, so no header field is refreshed from the current configuration.
	 */
	public static JiinResponse sendFailRetry(String jobdata, boolean bSSL) {
		final JiinRequest req = new JiinRequest();
		req.parseParamString(jobdata);
		
		return doPostHttp(req);
	}
	
	public static JiinResponse getJiinList1ST(String firstKey, String pageSize, boolean bSSL) {
		final JiinRequest req = getRequest(JiinRequest.IMODE_JIIN_QUERY1ST);
		req.setParam("firstKey", firstKey);
		req.setParam("pageListSize", pageSize);
		return doPostHttp(req);
	}
	
	public static JiinResponse addGroup(String cgKey, String cgName, String targetPhones, boolean bSSL) {
		final JiinRequest req = getRequest(JiinRequest.IMODE_JIIN_ADDGROUP);
		req.setParam(JiinRequest.KEY_CGKEY, cgKey);
		req.setParam(JiinRequest.KEY_CGNAME, cgName);
		req.setParam(JiinRequest.KEY_TARGETPHONES, targetPhones);
		return doPostHttp(req);
	}

	public static JiinResponse modifyGroupName(String cgKey, String cgName, String targetPhones, boolean bSSL) {
		final JiinRequest req = getRequest(JiinRequest.IMODE_JIIN_MODYGROUP);
		req.setParam(JiinRequest.KEY_CGKEY, cgKey);
		req.setParam(JiinRequest.KEY_CGNAME, cgName);
		req.setParam(JiinRequest.KEY_TARGETPHONES, targetPhones);
		return doPostHttp(req);
	}

	public static JiinResponse delGroup(String cgKey, boolean bSSL) {
		final JiinRequest req = getRequest(JiinRequest.IMODE_JIIN_DELGROUP);
		req.setParam(JiinRequest.KEY_CGKEY, cgKey);
		return doPostHttp(req);
	}

	public static JiinResponse addGroupMember(String cgKey, String targetPhones, boolean bSSL) {
		final JiinRequest req = getRequest(JiinRequest.IMODE_JIIN_ADDMEMBINGROUP);
		req.setParam(JiinRequest.KEY_CGKEY, cgKey);
		req.setParam(JiinRequest.KEY_TARGETPHONES, targetPhones);
		return doPostHttp(req);
	}

	public static JiinResponse delGroupMember(String cgKey, String targetPhones, boolean bSSL) {
		final JiinRequest req = getRequest(JiinRequest.IMODE_JIIN_DELMEMBINGROUP);
		req.setParam(JiinRequest.KEY_CGKEY, cgKey);
		req.setParam(JiinRequest.KEY_TARGETPHONES, targetPhones);
		return doPostHttp(req);
	}
	
	public static JiinResponse setAutoFriends(String set, boolean bSSL) {
		final JiinRequest req = getRequest(JiinRequest.IMODE_JIIN_AUTOFRNDS);
		req.setParam(JiinRequest.KEY_SCMODE, set);
		return doPostHttp(req);
	}
	
	public static JiinResponse searchMember(String keyword, String pageSize, String lastName, String lastUopk, boolean bSSL) {
		final JiinRequest req = getRequest(JiinRequest.IMODE_JIIN_SEARCH);
		// Names starting with PSX are hex-encoded by getEncParams4Tcp before encryption, so free
		// text such as the keyword or the last name goes out as hex.
		req.setParam("PSX1", keyword);
		req.setParam("PI1", pageSize);
		req.setParam("PSX2", lastName);
		req.setParam("PL1", lastUopk);
		return doPostHttp(req);
	}
	
	public static JiinResponse searchMemberWifi(String bssid, String target, boolean bSSL) {
		final JiinRequest req = getRequest(JiinRequest.IMODE_JIIN_SEARCH_WIFI_SAMEAP);
		req.setParam("PSX1", bssid);
		req.setParam("PI1", target);
		return doPostHttp(req);
	}
	
	public static JiinResponse searchMemberWifiUser(String bssid, String pageSize, String lastUopk, boolean bSSL) {
		final JiinRequest req = getRequest(JiinRequest.IMODE_JIIN_SEARCH_WIFI_USER);
		req.setParam("PSX1", bssid);
		req.setParam("PI1", pageSize);
		req.setParam("PL1", lastUopk);
		return doPostHttp(req);
	}
	
	public static JiinResponse searchMemberNearUser(String gps, boolean bSSL) {
		final JiinRequest req = getRequest(JiinRequest.IMODE_JIIN_SEARCH_NEAR_USER);
		req.setParam("PS1", gps);
		return doPostHttp(req);
	}
}

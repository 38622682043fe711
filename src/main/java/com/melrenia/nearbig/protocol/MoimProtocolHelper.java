/*
 * Builds the requests the client sends to the group server and sends each one over its own
 * short-lived TCP connection. Most public methods start from getRequest, which fills a MoimRequest
 * with the protocol version, upper-cased locale language, input mode and account and device values
 * read from the shared NMConfiguration instance. They then add call-specific values, either under
 * named keys from MoimParams or under generic slot names such as PI1, PS1, PSX1, PL1 and PBX1.
 * doPostHttp encrypts the parameters, writes them behind a four-byte length, reads a four-byte
 * length and then that many bytes back, and wraps the text in a MoimResponse. Exceptions raised
 * during the exchange become an error response string with a result code and a hex-encoded message
 * instead of propagating.
 */
package com.melrenia.nearbig.protocol;

import android.os.Build;

import com.melrenia.nearbig.NeMoimActivity;
import com.melrenia.nearbig.R;
import com.melrenia.nearbig.conf.NMConfiguration;
import com.melrenia.nearbig.conf.ServerInfo;
import com.melrenia.util.ByteUtils;
import com.melrenia.util.DateTimeUtil;
import com.melrenia.util.EzAddrUtil;
import com.melrenia.util.SocketUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.nio.channels.UnresolvedAddressException;
import java.util.Locale;

/**
 * Stateless holder of static request builders; every method builds a fresh MoimRequest, so calls
 * share no data except the NMConfiguration singleton and the application context.
 */
public class MoimProtocolHelper
{
	private static final String TAG="MoimProtocol";

	// Sends a length-prefixed encrypted request over TCP and reads a length-prefixed response
	public static MoimResponse doPostHttp(MoimRequest req) 
	{
		// Holds the response text that is handed to MoimResponse at the end, whichever path filled
		// it.
		String sss = null;
		// Declared outside the try so the finally block can close whatever connection was opened.
		SocketChannel sc = null;
		try 
		{
			SocketUtil su = new SocketUtil();
			// The same key string is passed to MoimResponse at the end, so request encryption and
			// response handling use one key.
			byte[] bParams = req.getEncParams4Tcp("SERVICE_KEY_HERE");
			byte[] bParamSize = ByteUtils.toBytes(bParams.length);
			// Blocking open that connects to the configured host and port; a host that cannot be
			// resolved throws the unchecked UnresolvedAddressException rather than an IOException.
			sc = SocketChannel.open(new InetSocketAddress(ServerInfo.MOIM_SVR, ServerInfo.MOIM_SVR_PORT));
			// One frame holds the four-byte length followed by the payload, so a 100-byte payload
			// gives a 104-byte buffer written in a single call.
			ByteBuffer b = ByteBuffer.allocate(4 + bParams.length);
			b.put(bParamSize);
			b.put(bParams);
			// Flip moves the limit to the end of the written data and the position back to 0;
			// without it the write would start at the end and send nothing.
			b.flip();
			su.write(sc, b, 100, 100);
			ByteBuffer bResSize = ByteBuffer.allocate(4);
			// The reply length is read into a fixed four-byte buffer before any payload is read,
			// mirroring the request framing.
			su.read(sc, bResSize, 100, 100);
			int resSize = ByteUtils.toInt(bResSize.array());
			// A negative length is rejected here, before it can reach the allocations below.
			if (resSize < 0)
				throw new IOException("invalid response size: " + resSize);
			// Initial capacity is capped at 8192 so a large declared size does not reserve all of
			// its memory up front; the stream grows as chunks arrive.
			ByteArrayOutputStream bRes = new ByteArrayOutputStream(Math.min(resSize, 8192));
			int remaining = resSize;
			while (remaining > 0)
			{
				// Each chunk is at most 8192 bytes; for a declared size of 20000 and reads that
				// fill each buffer, the chunks are 8192, 8192 and 3616 bytes.
				ByteBuffer chunk = ByteBuffer.allocate(Math.min(remaining, 8192));
				su.read(sc, chunk, 100, 100);
				// After a read the buffer position equals the number of bytes received, which may
				// be less than the chunk size.
				int n = chunk.position();
				bRes.write(chunk.array(), 0, n);
				remaining -= n;
				// A read that made no progress ends the loop with an IOException instead of
				// spinning forever on a closed or stalled connection.
				if (n == 0)
					throw new IOException("incomplete response: " + remaining + " bytes missing");
			}
			// Decodes the collected bytes with the platform default charset.
			sss = new String(bRes.toByteArray());
		} catch (IOException e) 
		{
			// Connection and I/O failures map to code 80009; the localized message plus an "(io)"
			// suffix is hex-encoded with ByteUtils before it is placed after resMsg.
			sss = "resCode=80009&resMsg="+ByteUtils.toHexString((NeMoimActivity.getContext().getString(R.string.msg_error_server_connect)+"(io)").getBytes());
			e.printStackTrace();
		}
		catch (UnresolvedAddressException ex) 
		{
			// UnresolvedAddressException is not an IOException, so it needs its own catch, placed
			// before the general Exception handler, to get the same 80009 result.
			sss = "resCode=80009&resMsg="+ByteUtils.toHexString((NeMoimActivity.getContext().getString(R.string.msg_error_server_connect)+"(io)").getBytes());
			ex.printStackTrace();
		}
		catch (Exception e) 
		{
			// Any other exception, for example one thrown while encrypting the parameters, maps to
			// code 80001 with an "(ex)" suffix.
			sss = "resCode=80001&resMsg="+ByteUtils.toHexString((NeMoimActivity.getContext().getString(R.string.msg_error_unprepared)+"(ex)").getBytes());
			e.printStackTrace();
		}finally
		{
			try 
			{
				// Any exception from close is ignored, including the case where sc is still null
				// because the connection never opened.
				sc.close();
			} catch (Exception e) 
			{
			}
		}
		return new MoimResponse("SERVICE_KEY_HERE", sss);
	}

	/**
	 * Same as getRequest(inputmode, false), so the last message id comes from the stored sync
	 * sequence.
	 */
	public static MoimRequest getRequest(int inputmode)
	{
		return getRequest(inputmode, false);
	}
	/**
	 * QMode true sends "-1" as the last message id instead of the stored sync sequence; the list
	 * and search calls below pass true.
	 */
	public static MoimRequest getRequest(int inputmode, boolean QMode)
	{
		MoimRequest req = new MoimRequest();
		// Reads the configuration through the activity's static context, so a context must be
		// available before any request is built.
		NMConfiguration conf = NMConfiguration.getInstance(NeMoimActivity.getContext());
		// header 
		req.setParam(MoimRequest.HKEY_VERSION, conf.getVersionOsProtocalver());
		// The language code comes from the default Locale upper-cased, for example "en" becomes
		// "EN".
		req.setParam(MoimRequest.HKEY_LANGCODE ,Locale.getDefault().getLanguage().toUpperCase());
		// body 
		req.setParam(MoimRequest.KEY_INPUTMODE, Integer.toString(inputmode));
		req.setParam(MoimRequest.KEY_USERUDPK, conf.getUDPK());
		// A null lock password or phone country number is sent as an empty string rather than
		// passed to setParam as null.
		req.setParam(MoimRequest.KEY_LOPWD,(conf.getLockPasswd()!=null)? conf.getLockPasswd():"");
		req.setParam(MoimRequest.KEY_CLIENTID, conf.getIMEI());
		req.setParam(MoimRequest.KEY_SHPHONE,(conf.getPhoneCountryNum()!=null)? conf.getPhoneCountryNum():"");
		req.setParam(MoimRequest.getKey(MoimParams.KEY_BANNERVER), conf.getBannerVer());		//배너버전 
		req.setParam(MoimRequest.getKey(MoimParams.KEY_RCMAPPVER), conf.getRcmAppVer());
		req.setParam(MoimRequest.KEY_P2P, conf.getPunchReadyStatus());
		req.setParam(MoimRequest.KEY_PCO, conf.getPunchLogoutChangedValue());
		// Example: with QMode false and a stored sequence of "152", the request carries "152";
		// with QMode true it carries "-1".
		req.setParam(MoimRequest.getKey(MoimParams.KEY_LASTMSGID), QMode? "-1":conf.getSyncMoimSEQ());
		return req;
	}	
	//login
	public static MoimResponse login(boolean bSSL){
		// Login carries only the base parameters from getRequest.
		MoimRequest req = getRequest(MoimRequest.IMODE_MOIM_LOGIN);
		return doPostHttp(req);
	}
	
	//request cert number
	public static MoimResponse requestCertNum(String cermode, String prevphonenum, String pwd, String email, String countryCode, String regType, boolean bSSL){
		// Takes the configuration with a null context instead of the activity context that
		// getRequest uses.
		NMConfiguration conf = NMConfiguration.getInstance(null);
		String languageCode = Locale.getDefault().getLanguage().toUpperCase();
		// Built from scratch rather than through getRequest, so it carries only the version,
		// language, phone and input mode plus the certification fields below, without the account
		// and device values.
		MoimRequest req = new MoimRequest();
		req.setParam(MoimRequest.HKEY_VERSION, conf.getVersionOsProtocalver());
		req.setParam(MoimRequest.HKEY_LANGCODE ,Locale.getDefault().getLanguage().toUpperCase());
		
		req.setParam(MoimRequest.KEY_SHPHONE, conf.getPhoneCountryNum());
		req.setParam(MoimRequest.KEY_INPUTMODE, Integer.toString(MoimRequest.IMODE_MOIM_REQ_CERTNUM));
		
		req.setParam(MoimRequest.getKey(MoimParams.KEY_CERMODE), cermode);
		
		// cermode "2" or "3" adds the previous phone number; cermode "2" also adds the email
		// below, so it is the only mode that sends both.
		if(cermode.equals("2") || cermode.equals("3")){
			req.setParam(MoimRequest.getKey(MoimParams.KEY_PRESHPHONE), prevphonenum);
		}
		req.setParam(MoimRequest.getKey(MoimParams.KEY_PWD), pwd);
		// Example: cermode "0" sends the email without a previous phone, and "1" sends neither.
		if(cermode.equals("0") || cermode.equals("2")){
			req.setParam(MoimRequest.getKey(MoimParams.KEY_UEMAIL), email);
		}
		req.setParam(MoimRequest.getKey(MoimParams.KEY_COUNTRYCODE), countryCode);
		req.setParam(MoimRequest.getKey(MoimParams.KEY_LANGUAGECODE), languageCode);
		// The registration type goes in the first generic integer slot.
		req.setParam("PI1", regType);
		
		return doPostHttp(req);
	}
	
	/**
	 * Variant that requests a certification number with only the base parameters from getRequest.
	 */
	public static MoimResponse requestCertNum(boolean bSSL){
		MoimRequest req = getRequest(MoimRequest.IMODE_MOIM_REQ_CERTNUM);
		return doPostHttp(req);
	}
	
	public static MoimResponse registerUser(String cermode, String certnum, String preShphone, String pwd, String email, 
			String countryCode, String regType, String secKey, String keyExpireTime, boolean bSSL){
		NMConfiguration conf = NMConfiguration.getInstance(null);
		String languageCode = Locale.getDefault().getLanguage().toUpperCase();
		MoimRequest req = getRequest(MoimRequest.IMODE_MOIM_REG_USER);
		// The device token is read once before the request, and the same value decides the
		// clean-up after it is sent.
		String tempDeviceToken = conf.getDeviceToken();
		req.setParam(MoimRequest.getKey(MoimParams.KEY_CERMODE), cermode);
		// A push token is sent only when one is stored.
		if(tempDeviceToken!=null)
			req.setParam(MoimRequest.getKey(MoimParams.KEY_PUSHTOKEN), tempDeviceToken);
		req.setParam(MoimRequest.getKey(MoimParams.KEY_OS), "ANDROID");
		req.setParam(MoimRequest.getKey(MoimParams.KEY_OSVERSION), Build.VERSION.SDK);
		req.setParam(MoimRequest.getKey(MoimParams.KEY_CERNUM), certnum);	
		// Same cermode rules as requestCertNum: "2" and "3" add the previous phone, "0" and "2"
		// add the email.
		if(cermode.equals("2") || cermode.equals("3")){
			req.setParam(MoimRequest.getKey(MoimParams.KEY_PRESHPHONE), preShphone);
		}

		req.setParam(MoimRequest.getKey(MoimParams.KEY_PWD), pwd);		
		if(cermode.equals("0") || cermode.equals("2")){
			req.setParam(MoimRequest.getKey(MoimParams.KEY_UEMAIL), email);
		}
		
		// Both offsets are taken before sending, so the value sent as "gmt" matches what is stored
		// afterwards.
		long gmt = DateTimeUtil.getGMTOffsetHours();
		long gmtSeconds = DateTimeUtil.getGMTOffsetSeconds();
		
		req.setParam("gmt", String.valueOf(gmt));
		req.setParam(MoimRequest.getKey(MoimParams.KEY_COUNTRYCODE), countryCode);
		req.setParam(MoimRequest.getKey(MoimParams.KEY_LANGUAGECODE), languageCode);
		// The device model name is hex-encoded like the other free-text fields.
		req.setParam(MoimRequest.getKey(MoimParams.KEY_DEVICENAME), ByteUtils.toHexString(Build.MODEL.getBytes()));
		req.setParam(MoimRequest.getKey(MoimParams.KEY_AFMODE), conf.getAutoFriendsMode());
		req.setParam("PS1", conf.getAllowSearchGPS());
		req.setParam("PS2", conf.getAllowSearchName());
		req.setParam("PS3", conf.getAllowSFUploadLink());
		req.setParam("PI1", regType);
		// The security key and its expiry go in the first byte slot and the first long slot.
		req.setParam("PBX1", secKey);
		req.setParam("PL1", keyExpireTime);
		
		MoimResponse tempRes = doPostHttp(req);
		// When no token was stored before the request, delDeviceToken is called after the request
		// has been sent.
		if(tempDeviceToken == null)
			conf.delDeviceToken();
		
		// The time zone is saved after the exchange whatever the server answered, because
		// doPostHttp returns a response even on failure.
		conf.setTimeZoneHours(gmt);
		conf.setTimeZoneSeconds(gmtSeconds);
		
		return tempRes;
	}
	
	public static MoimResponse changePhone(String cernum, String newShphone, String pwd, String countryCode, boolean bSSL){
		String languageCode = Locale.getDefault().getLanguage().toUpperCase();
		MoimRequest req = getRequest(MoimRequest.IMODE_MOIM_CHANGEPHONE);
		// The new number is passed through convertInphoneToOutphone with the given country code
		// before it is sent.
		req.setParam(MoimRequest.getKey(MoimParams.KEY_NEWSHPHONE), EzAddrUtil.convertInphoneToOutphone(newShphone, countryCode));
		req.setParam(MoimRequest.getKey(MoimParams.KEY_CERNUM), cernum);
		req.setParam(MoimRequest.getKey(MoimParams.KEY_PWD), pwd);
		req.setParam(MoimRequest.getKey(MoimParams.KEY_COUNTRYCODE), countryCode);
		req.setParam(MoimRequest.getKey(MoimParams.KEY_LANGUAGECODE), languageCode);
		return doPostHttp(req);
	}
	
	public static MoimResponse changeEmail(String email, String pwd, String prevPwd, String regType, boolean bSSL){
		MoimRequest req = getRequest(MoimRequest.IMODE_MOIM_CHANGEMAIL);
		req.setParam(MoimRequest.getKey(MoimParams.KEY_UEMAIL), email);
		req.setParam(MoimRequest.getKey(MoimParams.KEY_PWD), pwd);
		// The previous password is sent only when it is non-empty, hex-encoded in the first PSX
		// slot.
		if(prevPwd!=null && prevPwd.length()>0)
			req.setParam("PSX1", ByteUtils.toHexString(prevPwd.getBytes()));
		req.setParam("PI1", regType);
		return doPostHttp(req);
	}
	
	public static MoimResponse changePasswd(String curPwd, String newPwd, boolean bSSL){
		MoimRequest req = getRequest(MoimRequest.IMODE_MOIM_CHANGEPASSWD);
		req.setParam(MoimRequest.getKey(MoimParams.KEY_CURPWD), curPwd);
		req.setParam(MoimRequest.getKey(MoimParams.KEY_NEWPWD), newPwd);
		return doPostHttp(req);
	}
	
	public static MoimResponse changeAccount(String preShphone, String pwd, String email, String countryCode, String regType,String secKey, String keyExpireTime,boolean bSSL){
		NMConfiguration conf = NMConfiguration.getInstance(null);
		String languageCode = Locale.getDefault().getLanguage().toUpperCase();
		// The previous phone number is converted with the country code before the request is
		// built.
		String outShphone = EzAddrUtil.convertInphoneToOutphone(preShphone, countryCode);
		
		MoimRequest req = getRequest(MoimRequest.IMODE_MOIM_CHANGEACCOUNT);
		// Unlike registerUser, the stored token is set without a null check.
		req.setParam(MoimRequest.getKey(MoimParams.KEY_PUSHTOKEN), conf.getDeviceToken());
		req.setParam(MoimRequest.getKey(MoimParams.KEY_OS), "ANDROID");
		req.setParam(MoimRequest.getKey(MoimParams.KEY_OSVERSION), Build.VERSION.SDK);
		req.setParam(MoimRequest.getKey(MoimParams.KEY_PRESHPHONE), outShphone);
		req.setParam(MoimRequest.getKey(MoimParams.KEY_PWD), pwd);
		req.setParam(MoimRequest.getKey(MoimParams.KEY_UEMAIL), email);
		req.setParam(MoimRequest.getKey(MoimParams.KEY_COUNTRYCODE), countryCode);
		req.setParam(MoimRequest.getKey(MoimParams.KEY_LANGUAGECODE), languageCode);
		req.setParam(MoimRequest.getKey(MoimParams.KEY_DEVICENAME), ByteUtils.toHexString(Build.MODEL.getBytes()));
		req.setParam(MoimRequest.getKey(MoimParams.KEY_AFMODE), conf.getAutoFriendsMode());
		req.setParam("PS1", conf.getAllowSearchGPS());
		req.setParam("PS2", conf.getAllowSearchName());
		req.setParam("PS3", conf.getAllowSFUploadLink());
		req.setParam("PI1", regType);
		req.setParam("PBX1", secKey);
		req.setParam("PL1", keyExpireTime);
		return doPostHttp(req);		
	}
	
	public static MoimResponse checkCertNum(String certNum, boolean bSSL){
		MoimRequest req = getRequest(MoimRequest.IMODE_MOIM_CHECK_CERTNUM);
		req.setParam(MoimRequest.getKey(MoimParams.KEY_CERNUM), certNum);
		return doPostHttp(req);
	}
	
	public static MoimResponse deleteAccount(String pwd, String scmode, String delshare, boolean bSSL){
		MoimRequest req = getRequest(MoimRequest.IMODE_MOIM_DELETE_ACCOUNT);
		req.setParam(MoimRequest.getKey(MoimParams.KEY_PWD), pwd);
		req.setParam(MoimRequest.getKey(MoimParams.KEY_SCMODE), scmode);
		// The delete-share flag goes in the first generic integer slot.
		req.setParam("PI1", delshare);
		return doPostHttp(req);
	}
	
	public static MoimResponse findPasswd(String scmode, String preShphone, String email, String countryCode, boolean bSSL){
		// The language code comes from the stored configuration, not from the current Locale as in
		// the other account calls.
		String languageCode = NMConfiguration.getInstance(null).getSlanguageCode();
		MoimRequest req = getRequest(MoimRequest.IMODE_MOIM_REQ_MAILPASSWD);
		req.setParam(MoimRequest.getKey(MoimParams.KEY_SCMODE), scmode);
		// Only scmode "1" sends the previous phone number; the email is sent in every mode.
		if(scmode.equals("1"))
			req.setParam(MoimRequest.getKey(MoimParams.KEY_PRESHPHONE), preShphone);
		req.setParam(MoimRequest.getKey(MoimParams.KEY_UEMAIL), email);
		req.setParam(MoimRequest.getKey(MoimParams.KEY_COUNTRYCODE), countryCode);
		req.setParam(MoimRequest.getKey(MoimParams.KEY_LANGUAGECODE), languageCode);
		return doPostHttp(req);
	}
	
	public static MoimResponse setC2DMToken(int setmode, String token, boolean bSSL){
		MoimRequest req = getRequest(MoimRequest.IMODE_MOIM_REQ_SETPUSHTOKEN);
		req.setParam(MoimRequest.getKey(MoimParams.KEY_SETMODE), Integer.toString(setmode));
		// setmode 1 sends an empty token regardless of the token argument; any other mode sends
		// the given token.
		if(setmode==1) req.setParam(MoimRequest.getKey(MoimParams.KEY_PUSHTOKEN), "");
		else req.setParam(MoimRequest.getKey(MoimParams.KEY_PUSHTOKEN), token);
		return doPostHttp(req);
	}

	public static MoimResponse getMyMoimList(boolean bSSL){
		// List calls pass QMode true, so the last message id is sent as "-1".
		MoimRequest req = getRequest(MoimRequest.IMODE_MOIM_GET_MYLIST, true);
		return doPostHttp(req);
	}
	
	public static MoimResponse deleteMoim(String moimKey, boolean bSSL){
		MoimRequest req = getRequest(MoimRequest.IMODE_MOIM_MOIM_DELETE);
		req.setParam(MoimRequest.getKey(MoimParams.KEY_MOIMGPK), moimKey);
		return doPostHttp(req);
	}
	
	public static MoimResponse getPendingMoimList(boolean bSSL){
		MoimRequest req = getRequest(MoimRequest.IMODE_MOIM_GET_PENDINGLIST, true);
		return doPostHttp(req);
	}
	
	public static MoimResponse getPendingMoimMemberList(String moimKey, boolean bSSL){
		MoimRequest req = getRequest(MoimRequest.IMODE_MOIM_GET_PENDINGMEMBLIST);
		req.setParam(MoimRequest.getKey(MoimParams.KEY_MOIMGPK), moimKey);
		return doPostHttp(req);
	}
	 
	public static MoimResponse getRejectMoimList(boolean bSSL){
		MoimRequest req = getRequest(MoimRequest.IMODE_MOIM_GET_REJECTLIST, true);
		return doPostHttp(req);
	}
	
	public static MoimResponse getMoimMembers(String moimKey, boolean bSSL){
		MoimRequest req = getRequest(MoimRequest.IMODE_MOIM_GET_MEMBERS);
		req.setParam(MoimRequest.getKey(MoimParams.KEY_MOIMGPK), moimKey);
		return doPostHttp(req);
	}
	
	public static MoimResponse getMoimInfo(String moimKey, String scMode, boolean bSSL){
		MoimRequest req = getRequest(MoimRequest.IMODE_MOIM_GET_MOIMINFO);
		req.setParam(MoimRequest.getKey(MoimParams.KEY_MOIMGPK), moimKey);
		req.setParam(MoimRequest.getKey(MoimParams.KEY_SCMODE), scMode);
		return doPostHttp(req);
	}
	
	public static MoimResponse getMoimPhoto(String moimKey, boolean bSSL){
		MoimRequest req = getRequest(MoimRequest.IMODE_MOIM_GET_MOIMPHOTO);
		req.setParam(MoimRequest.getKey(MoimParams.KEY_MOIMGPK), moimKey);
		return doPostHttp(req);
	}
	
	public static MoimResponse setPendingMoim(String moimKey, String status, boolean bSSL){
		MoimRequest req = getRequest(MoimRequest.IMODE_MOIM_SET_PENDINGMOIM);
		req.setParam(MoimRequest.getKey(MoimParams.KEY_MOIMGPK), moimKey);
		req.setParam(MoimRequest.getKey(MoimParams.KEY_MOIMSTATUS), status);
		return doPostHttp(req);
	}
	
	public static MoimResponse makeNewMoim(String title, String memo, String members, String addmebtype, String chgData, String allowSearch, String shareJoinType, String sharePassword, String sharePasswordHint, String hasGPS, String latitude, String longitude, String locName, String wifiMac, String wifiSsid, String isSecret, String targetKeys, boolean bSSL){
		MoimRequest req = getRequest(MoimRequest.IMODE_MOIM_NEW_MOIM);
		req.setParam(MoimRequest.getKey(MoimParams.KEY_TITLE), title);
		req.setParam(MoimRequest.getKey(MoimParams.KEY_MEMO), memo);
		req.setParam(MoimRequest.getKey(MoimParams.KEY_TARGERUSERS), members);
		// Change data is added only when it is non-null and non-empty.
		if (chgData != null && chgData.length() > 0)
			req.setParam(MoimRequest.getKey(MoimParams.KEY_CHGDATA), chgData);
		req.setParam("PI1", addmebtype);
		req.setParam("PI2", allowSearch);
		req.setParam("PI3", shareJoinType);
		// Password, hint, location name and Wi-Fi values are free text and are hex-encoded from
		// their default-charset bytes.
		req.setParam("PSX1", ByteUtils.toHexString(sharePassword.getBytes()));
		req.setParam("PSX2", ByteUtils.toHexString(sharePasswordHint.getBytes()));
		req.setParam("PI4", hasGPS);
		// Coordinates travel as one string, for example "37.5;127.0".
		req.setParam("PS1", latitude+";"+longitude);
		req.setParam("PSX3", ByteUtils.toHexString(locName.getBytes()));
		req.setParam("PSX4", ByteUtils.toHexString(wifiMac.getBytes()));
		req.setParam("PSX5", ByteUtils.toHexString(wifiSsid.getBytes()));
		req.setParam("PS2", isSecret);
		req.setParam("PS3", targetKeys);
		return doPostHttp(req);
	}
	
	public static MoimResponse addNewMoimMember(String gpk, String members, String reqType, String targetKeys, boolean bSSL){
		MoimRequest req = getRequest(MoimRequest.IMODE_MOIM_ADD_MEMBER);
		req.setParam(MoimRequest.getKey(MoimParams.KEY_MOIMGPK), gpk);
		req.setParam(MoimRequest.getKey(MoimParams.KEY_TARGERUSERS), members);
		// The request type is optional and is omitted when null or empty.
		if(reqType!=null && reqType.length()>0)
			req.setParam("PI1", reqType);
		req.setParam("PS1", targetKeys);
		return doPostHttp(req);
	}
	
	public static MoimResponse setPendigMoimState(String gpk, String state, boolean bSSL){
		MoimRequest req = getRequest(MoimRequest.IMODE_MOIM_SET_STATE);
		req.setParam(MoimRequest.getKey(MoimParams.KEY_MOIMGPK), gpk);
		req.setParam(MoimRequest.getKey(MoimParams.KEY_MOIMSTATUS), state);
		return doPostHttp(req);
	}
	
	public static MoimResponse withdrawMoim(String gpk, boolean bSSL){
		MoimRequest req = getRequest(MoimRequest.IMODE_MOIM_WITHDRAW_MOIM);
		req.setParam(MoimRequest.getKey(MoimParams.KEY_MOIMGPK), gpk);
		return doPostHttp(req);
	}
	
	public static MoimResponse withdrawMoimAll(boolean bSSL){
		MoimRequest req = getRequest(MoimRequest.IMODE_MOIM_WITHDRAW_ALL);
		return doPostHttp(req);
	}
	
	public static MoimResponse withdrawMember(String gpk, String phone, boolean bSSL){
		MoimRequest req = getRequest(MoimRequest.IMODE_MOIM_WITHDRAW_MEMBER);
		req.setParam(MoimRequest.getKey(MoimParams.KEY_MOIMGPK), gpk);
		req.setParam(MoimRequest.getKey(MoimParams.KEY_TARGERUSERS), phone);
		return doPostHttp(req);
	}
	
	public static MoimResponse changeOwner(String gpk, String uopk, boolean bSSL){
		MoimRequest req = getRequest(MoimRequest.IMODE_MOIM_CHANGE_OWNER);
		req.setParam(MoimRequest.getKey(MoimParams.KEY_MOIMGPK), gpk);
		req.setParam(MoimRequest.getKey(MoimParams.KEY_TARGETUOPK), uopk);
		return doPostHttp(req);
	}

	// chgData holds (kind, data) pairs; the first pair is sent as chgKind/chgData, the rest as PIn/PSXn
	public static MoimResponse changeMoimInfo(String gpk, String[] chgData, boolean bSSL){
		MoimRequest req = getRequest(MoimRequest.IMODE_MOIM_CHANGEINFO);
		req.setParam(MoimRequest.getKey(MoimParams.KEY_MOIMGPK), gpk);
		// Each pass consumes two entries, so the array is expected to hold an even number of
		// values.
		int chgCnt = chgData.length;
		for(int i=0;i<chgCnt;){
			// The first pair uses the named keys chgKind and chgData, matching setProfile.
			if(i==0){
				req.setParam("chgKind", chgData[i++]);
				req.setParam("chgData", chgData[i++]);
			}
			else
			{
				// Slot numbers start at 2; for a six-entry array, entries 2 and 3 go to PI2 and
				// PSX2, and entries 4 and 5 go to PI3 and PSX3.
				req.setParam("PI"+(i/2+1), chgData[i++]);
				// i has already been advanced past the kind, so (i-1)/2+1 gives the same number as
				// the PI slot just written.
				req.setParam("PSX"+((i-1)/2+1), chgData[i++]);
			}
		}
		return doPostHttp(req);
	}
	
	public static MoimResponse checkNotiFAQ(boolean bSSL){
		MoimRequest req = getRequest(MoimRequest.IMODE_NOTIFAQ_COUNT);
		NMConfiguration conf = NMConfiguration.getInstance(null);
		// Sends the last notice and FAQ ids the client has stored.
		req.setParam(MoimRequest.getKey(MoimParams.KEY_LASTNOTIID), conf.getLastNotiID());
		req.setParam(MoimRequest.getKey(MoimParams.KEY_LASTFAQID), conf.getLastFaqID());
		return doPostHttp(req);
	}
	
	public static MoimResponse getNotiFAQList(int cmd, int lastItemId, int pageSize, boolean bSSL){
		// The caller chooses the input mode, so one builder serves more than one list type.
		MoimRequest req = getRequest(cmd);
		// The int overload of setParam is used here for the id and page size.
		req.setParam(MoimRequest.getKey(MoimParams.KEY_LASTITEMID), lastItemId);
		req.setParam(MoimRequest.getKey(MoimParams.KEY_PAGESIZE), pageSize);
		return doPostHttp(req);
	}
	
	/**
	 * The caller chooses the input mode here as well; only the item id is added.
	 */
	public static MoimResponse getNotiFAQContent(int cmd, int itemId, boolean bSSL){
		MoimRequest req = getRequest(cmd);
		req.setParam(MoimRequest.getKey(MoimParams.KEY_ITEMID), itemId);
		return doPostHttp(req);
	}
	
	public static MoimResponse setProfile(String mode, String data, String bRegister, boolean bSSL){
		MoimRequest req = getRequest(MoimRequest.IMODE_MOIM_SETPROFILE);
		req.setParam("chgKind", mode);
		req.setParam("chgData", data);
		// The registration flag goes in PS1 in both setProfile overloads.
		req.setParam("PS1", bRegister);
		return doPostHttp(req);
	}

	public static MoimResponse setProfile(String mode, String data, 
			String type1, String data1, String type2, String data2, String type3, String data3,
			String bRegister, boolean bSSL)
	{
		MoimRequest req = getRequest(MoimRequest.IMODE_MOIM_SETPROFILE);
		req.setParam("chgKind", mode);
		req.setParam("chgData", data);

		// Extra pairs fill slots from 2 upward with no gaps, matching the numbering in
		// changeMoimInfo.
		int idx=2;
		// A pair is skipped when its type is "0" or its data is empty; with type1 "0" and type2
		// "5" plus data, the second pair goes to PI2 and PSX2.
		if(!type1.equals("0") && data1.length()>0){
			req.setParam("PI"+idx, type1);
			req.setParam("PSX"+idx, data1);
			idx++;
		}
		if(!type2.equals("0") && data2.length()>0){
			req.setParam("PI"+idx, type2);
			req.setParam("PSX"+idx, data2);
			idx++;
		}
		if(!type3.equals("0") && data3.length()>0){
			req.setParam("PI"+idx, type3);
			req.setParam("PSX"+idx, data3);
			idx++;
		}
		
		req.setParam("PS1", bRegister);
		return doPostHttp(req);
	}
	
	public static MoimResponse reqMoimOwner(String gpk, boolean bSSL){
		MoimRequest req = getRequest(MoimRequest.IMODE_MOIM_REQOWNER);
		// These owner and security-key calls set the group key under the literal name "gpk" rather
		// than through MoimRequest.getKey.
		req.setParam("gpk", gpk);
		return doPostHttp(req);
	}
	
	public static MoimResponse reqMoimSeckey(String gpk, String pubKey, String expireTime, String secKeyVer, boolean bSSL){
		MoimRequest req = getRequest(MoimRequest.IMODE_MOIM_REQ_SECKEY);
		req.setParam("gpk", gpk);
		// The public key goes in a byte slot, with the expiry time and key version in the two long
		// slots.
		req.setParam("PBX1", pubKey);
		req.setParam("PL1", expireTime);
		req.setParam("PL2", secKeyVer);
		return doPostHttp(req);
	}

	public static MoimResponse resMoimSeckey(String gpk, String targetKeys, boolean bSSL){
		MoimRequest req = getRequest(MoimRequest.IMODE_MOIM_RES_SECKEY);
		req.setParam("gpk", gpk);
		// The target keys string goes in PS1.
		req.setParam("PS1", targetKeys);
		return doPostHttp(req);
	}
	
	public static MoimResponse getProfile(boolean bSSL){
		MoimRequest req = getRequest(MoimRequest.IMODE_MOIM_GETPROFILE);
		return doPostHttp(req);
	}
	
	public static MoimResponse setLanguage(String lang, String gmt, boolean bSSL){
		MoimRequest req = getRequest(MoimRequest.IMODE_MOIM_CHANGELANG);
		// The language and gmt values come from the caller instead of the Locale and DateTimeUtil
		// as in registerUser.
		req.setParam(MoimRequest.getKey(MoimParams.KEY_LANGUAGECODE), lang);
		req.setParam("gmt", gmt);
		return doPostHttp(req);
	}

	public static MoimResponse registerSecKey(String secKey, String keyExpireTime, boolean bSSL){
		MoimRequest req = getRequest(MoimRequest.IMODE_MOIM_REG_SECKEY);
		// Same slot layout as the key fields sent by registerUser and changeAccount.
		req.setParam("PBX1", secKey);
		req.setParam("PL1", keyExpireTime);
		return doPostHttp(req);
	}
	
	public static MoimResponse getFollows(boolean bSSL){
		MoimRequest req = getRequest(MoimRequest.IMODE_MOIM_GETFOLLOWS);
		return doPostHttp(req);
	}
	
	public static MoimResponse setFollow(String mode, String targets, boolean bSSL){
		MoimRequest req = getRequest(MoimRequest.IMODE_MOIM_SETFOLLOW);
		// The follow mode goes in PI1 and the target list in PS1.
		req.setParam("PI1", mode);
		req.setParam("PS1", targets);
		return doPostHttp(req);
	}
	
	public static MoimResponse checkVersion(boolean bSSL){
		MoimRequest req = getRequest(MoimRequest.IMODE_MOIM_CHECKVERSION);
		NMConfiguration.getInstance(null);
		// Sends the OS name "ANDROID" on top of the base parameters.
		req.setParam(MoimRequest.getKey(MoimParams.KEY_OS), "ANDROID");
		return doPostHttp(req);
	}
	
	public static MoimResponse getNotiList(String lastId, String pageSize, boolean bSSL){
		MoimRequest req = getRequest(MoimRequest.IMODE_MOIM_GET_NOTILIST);
		req.setParam(MoimRequest.getKey(MoimParams.KEY_LASTITEMID), lastId);
		req.setParam(MoimRequest.getKey(MoimParams.KEY_PAGESIZE), pageSize);
		return doPostHttp(req);
	}
	
	public static MoimResponse getBannerList(int width, int height, String itemids, boolean bSSL)
	{
		MoimRequest req = getRequest(MoimRequest.IMODE_BANNER_LIST);
		NMConfiguration.getInstance(null);
		req.setParam(MoimRequest.getKey(MoimParams.KEY_OS), "ANDROID");
		// Screen width and height are passed as ints through the int overload of setParam.
		req.setParam(MoimRequest.getKey(MoimParams.KEY_LCDWIDTH), width);
		req.setParam(MoimRequest.getKey(MoimParams.KEY_LCDHEIGHT), height);
		req.setParam(MoimRequest.getKey(MoimParams.KEY_ITEMIDS), itemids);
		return doPostHttp(req);
	}
	
	public static MoimResponse getLinkApp(String itemids, boolean bSSL)
	{
		// Uses a literal input mode number instead of a named constant.
		MoimRequest req = getRequest(951);
		NMConfiguration.getInstance(null);
		req.setParam(MoimRequest.getKey(MoimParams.KEY_OS), "ANDROID");
		// Item ids are optional and are omitted when null or empty.
		if (itemids != null && itemids.length() > 0)
			req.setParam(MoimRequest.getKey(MoimParams.KEY_ITEMIDS), itemids);
		return doPostHttp(req);
	}
	
	public static MoimResponse getPPSImage(String groupno, boolean bSSL)
	{
		MoimRequest req = getRequest(MoimRequest.IMODE_PPSIMAGE_LIST);
		// The group number goes in the first long slot.
		req.setParam("PL1", groupno);
		return doPostHttp(req);
	}
	

	public static MoimResponse getPPSImageRandom(boolean bSSL)
	{
		MoimRequest req = getRequest(MoimRequest.IMODE_PPSIMAGE_RANDOM);
		return doPostHttp(req);
	}
	

	public static MoimResponse sendFailRetry(String jobdata, boolean bSSL){
		// Starts from an empty request and restores all parameters from the saved string, so the
		// retry sends exactly what was stored, without fresh values from getRequest.
		MoimRequest req = new MoimRequest();
		req.parseParamString(jobdata);
		return doPostHttp(req);
	}
	public static MoimResponse sendAskService(String email, String phone, String contents, String fileIds, String agree, String sms_req, boolean bSSL){
		// The country code comes from the default Locale and is used both for the phone conversion
		// and as a sent parameter.
		String countryCode = Locale.getDefault().getCountry();
		MoimRequest req = getRequest(MoimRequest.IMODE_ASK_SERVICE);
		req.setParam(MoimRequest.getKey(MoimParams.KEY_UEMAIL), email);
		req.setParam("reqShphone", EzAddrUtil.convertInphoneToOutphone(phone, countryCode));
		req.setParam(MoimRequest.getKey(MoimParams.KEY_COUNTRYCODE), countryCode);
		req.setParam("sms_req", sms_req);
		req.setParam("agree", agree);
		req.setParam("contents", contents);
		req.setParam("fileIds", fileIds);
		return doPostHttp(req);
	}
	
	public static MoimResponse sendReportSpam(String targets, String code, boolean bSSL){
		MoimRequest req = getRequest(MoimRequest.IMODE_REPORT_SPAM);
		req.setParam("PS1", targets);
		req.setParam("PI1", code);
		return doPostHttp(req);
	}
	public static MoimResponse searchMoim(String searchStr, String geom, String macAddress, String pageSize, String pageNo, String searchType, boolean bSSL){
		MoimRequest req = getRequest(MoimRequest.IMODE_MOIM_GET_SEARCHMOIM);
		// The search text and MAC address are hex-encoded; the geometry string is sent as given.
		req.setParam("PSX1", ByteUtils.toHexString(searchStr.getBytes()));
		req.setParam("PS1", geom);
		req.setParam("PSX2", ByteUtils.toHexString(macAddress.getBytes()));
		req.setParam("PI1", pageSize);
		req.setParam("PI2", pageNo);
		req.setParam("PI3", searchType);
		return doPostHttp(req);
	}
	public static MoimResponse sendJoinMoimRequestCancel(String gpk, String reqFlag, String msg, String password, boolean bSSL){
		MoimRequest req = getRequest(MoimRequest.IMODE_MOIM_SEND_JOIN_REQUESTCANCEL);
		req.setParam(MoimRequest.getKey(MoimParams.KEY_MOIMGPK), gpk);
		req.setParam("PI1", reqFlag);
		// The message and password are hex-encoded into PSX1 and PSX2.
		req.setParam("PSX1", ByteUtils.toHexString(msg.getBytes()));
		req.setParam("PSX2", ByteUtils.toHexString(password.getBytes()));
		return doPostHttp(req);
	}
	public static MoimResponse sendRequestJoinMoimApproveReject(String gpk, String reqFlag, String targetUopks, boolean bSSL){
		MoimRequest req = getRequest(MoimRequest.IMODE_MOIM_APPROVEREJECT_JOIN_REQUEST);
		req.setParam(MoimRequest.getKey(MoimParams.KEY_MOIMGPK), gpk);
		// The approve-or-reject flag goes in PI1 and the target user keys in PS1.
		req.setParam("PI1", reqFlag);
		req.setParam("PS1", targetUopks);
		return doPostHttp(req);
	}
	public static MoimResponse getRequestMoimList(boolean bSSL){
		MoimRequest req = getRequest(MoimRequest.IMODE_MOIM_GET_REQUESTLIST);
		return doPostHttp(req);
	}
	public static MoimResponse getRequestMoimListChannelPlus(String copk, String mode, String existGpks, String lastViewNotiSeq, boolean bSSL)
	{
		MoimRequest req = getRequest(MoimRequest.IMODE_MOIM_GET_REQUESTLIST_CHANNEL_PLUS);
		// The channel key and the last viewed notice sequence go in the two long slots.
		req.setParam("PL1", copk);
		req.setParam("PI1", mode);
		req.setParam("PS1", existGpks);
		req.setParam("PL2", lastViewNotiSeq);
		return doPostHttp(req);
	}
	
	public static MoimResponse addMoimSchedule(String gpk, String stTime, String endTime, String ezCal, String attendYn, String isAddBoard, String isSecret, String secKeyVer, String boardTitle, String boardContents, boolean bSSL){
		// Passes QMode false explicitly, which is the same as the one-argument getRequest.
		MoimRequest req = getRequest(MoimRequest.IMODE_MOIM_ADD_SCHEDULE, false);
		req.setParam("gpk", gpk);
		req.setParam("PI1", stTime);
		req.setParam("PI2", endTime);
		// Only the calendar text is hex-encoded; the board title and contents go into byte slots
		// as given.
		req.setParam("PSX1", ByteUtils.toHexString(ezCal.getBytes()));
		req.setParam("PS1", attendYn);
		req.setParam("PS2", isAddBoard);
		req.setParam("PS3", isSecret);
		req.setParam("PL1", secKeyVer);
		req.setParam("PBX1", boardTitle);
		req.setParam("PBX2", boardContents);

		return doPostHttp(req);
	}
	
	public static MoimResponse modifyMoimSchedule(String gpk, String modType, String msSeq, String stTime, String endTime, String ezCal, String attendYn, String newStTime, String newEndTime, String newEzCal, String newAttendYn, String isAddBoard, String isSecret, String secKeyVer, String boardTitle, String boardContents, boolean bSSL){
		// Original times and attendance go in PI2, PI3, PSX1 and PS1, and the replacement values
		// in PI4, PI5, PSX2 and PS2.
		MoimRequest req = getRequest(MoimRequest.IMODE_MOIM_MOD_SCHEDULE, false);
		req.setParam("gpk", gpk);
		req.setParam("PI1", modType);
		req.setParam("PL1", msSeq);
		req.setParam("PI2", stTime);
		req.setParam("PI3", endTime);
		req.setParam("PSX1", ByteUtils.toHexString(ezCal.getBytes()));
		req.setParam("PS1", attendYn);
		req.setParam("PI4", newStTime);
		req.setParam("PI5", newEndTime);
		req.setParam("PSX2", ByteUtils.toHexString(newEzCal.getBytes()));
		req.setParam("PS2", newAttendYn);
		req.setParam("PS3", isAddBoard);
		req.setParam("PS4", isSecret);
		req.setParam("PL2", secKeyVer);
		req.setParam("PBX1", boardTitle);
		req.setParam("PBX2", boardContents);

		return doPostHttp(req);
	}
	
	public static MoimResponse delMoimSchedule(String gpk, String msSeqs, boolean bSSL){
		MoimRequest req = getRequest(MoimRequest.IMODE_MOIM_DEL_SCHEDULE, false);
		req.setParam("gpk", gpk);
		// Several schedule sequence numbers travel together in one string.
		req.setParam("PS1", msSeqs);

		return doPostHttp(req);
	}

	public static MoimResponse setMoimScheduleAttend(String gpk, String msSeq, String attendTime, String attendYn, boolean bSSL){
		MoimRequest req = getRequest(MoimRequest.IMODE_MOIM_SCHEDULE_SET_ATTEND, false);
		req.setParam("gpk", gpk);
		req.setParam("PL1", msSeq);
		req.setParam("PI1", attendTime);
		req.setParam("PS1", attendYn);

		return doPostHttp(req);
	}
	
	public static MoimResponse getMoimScheduleList(String gpk, String searchType, String pageSize, String msSeq, String addAttendInfo, boolean bSSL){
		// The schedule list passes QMode true like the other list calls.
		MoimRequest req = getRequest(MoimRequest.IMODE_MOIM_GET_SCHEDULES, true);
		req.setParam("gpk", gpk);
		req.setParam("PI1", searchType);
		req.setParam("PI2", pageSize);
		req.setParam("PL1", msSeq);
		req.setParam("PS1", addAttendInfo);

		return doPostHttp(req);
	}
	
	public static MoimResponse sendWifiBookMarkManage(String cmode, String ssid, String bssid, String latitude, String longitude, String locName, String name, String sKeys, String wifiPw, String memo, String isBookmark, String isShare, String iconType, String wifiPwShareType, String fileIds, boolean bSSL){
		// Uses a literal input mode with QMode true; all the free-text fields are hex-encoded and
		// the coordinates go in the PD slots.
		MoimRequest req = getRequest(601, true);
		req.setParam("PI1", cmode);
		req.setParam("PSX1", ByteUtils.toHexString(ssid.getBytes()));
		req.setParam("PSX2", ByteUtils.toHexString(bssid.getBytes()));
		req.setParam("PD1", latitude);
		req.setParam("PD2", longitude);
		req.setParam("PSX3", ByteUtils.toHexString(locName.getBytes()));
		req.setParam("PSX4", ByteUtils.toHexString(name.getBytes()));
		req.setParam("PS1", sKeys);
		req.setParam("PSX5", ByteUtils.toHexString(wifiPw.getBytes()));
		req.setParam("PSX6", ByteUtils.toHexString(memo.getBytes()));
		req.setParam("PI2", isBookmark);
		req.setParam("PI3", isShare);
		req.setParam("PI4", iconType);
		req.setParam("PI5", wifiPwShareType);
		req.setParam("PS2", fileIds);

		return doPostHttp(req);
	}
	
	public static MoimResponse getWifiBookMarkList(String lastSKey, String pageSize, String searchType, boolean bSSL){
		// This and the following Wi-Fi calls use literal input mode numbers with QMode false.
		MoimRequest req = getRequest(602);
		req.setParam("PL1", lastSKey);
		req.setParam("PI1", pageSize);
		req.setParam("PI2", searchType);
		
		return doPostHttp(req);
	}
	
	public static MoimResponse getWifiBookMarkDetail4Mac(String wifiMac, boolean bSSL){
		MoimRequest req = getRequest(603);
		// The MAC address is hex-encoded before sending.
		req.setParam("PSX1", ByteUtils.toHexString(wifiMac.getBytes()));
		
		return doPostHttp(req);
	}
	
	public static MoimResponse getShareWifiList(String pageSize, String pageNo, String searchGeom, String searchStr, String searchZone,boolean bSSL){
		MoimRequest req = getRequest(621);
		req.setParam("PI1", pageSize);
		req.setParam("PI2", pageNo);
		req.setParam("PS1", searchGeom);
		// The search text is hex-encoded; the geometry and zone strings are sent as given.
		req.setParam("PSX1", ByteUtils.toHexString(searchStr.getBytes()));
		req.setParam("PS2", searchZone);
		
		return doPostHttp(req);
	}
	
	public static MoimResponse getShareWifiList4Zone(String searchZone, String searchMyPoint, String searchKeyword, boolean bSSL){
		MoimRequest req = getRequest(622);
		req.setParam("PS1", searchZone);
		req.setParam("PS2", searchMyPoint);
		req.setParam("PSX1", ByteUtils.toHexString(searchKeyword.getBytes()));
		
		return doPostHttp(req);
	}
	
	public static MoimResponse getShareWifiDetail(String wifiKey, String sKey, boolean bSSL){
		MoimRequest req = getRequest(631);
		req.setParam("PL1", wifiKey);
		req.setParam("PL2", sKey);
		
		return doPostHttp(req);
	}
	
	public static MoimResponse getShareWifiInfoList(String wifiKey, String pageSize, String pageNo, boolean bSSL){
		MoimRequest req = getRequest(632);
		req.setParam("PL1", wifiKey);
		req.setParam("PI1", pageSize);
		req.setParam("PI2", pageNo);
		
		return doPostHttp(req);
	}
	
	public static MoimResponse getShareWifiInfoList4Mac(String wifiMac, String pageSize, String pageNo, boolean bSSL){
		MoimRequest req = getRequest(633);
		req.setParam("PSX1", ByteUtils.toHexString(wifiMac.getBytes()));
		req.setParam("PI1", pageSize);
		req.setParam("PI2", pageNo);
		
		return doPostHttp(req);
	}
	
	public static MoimResponse getShareWifiRepList(String wifiKey, String sKey, String pageSize, String pageNo, boolean bSSL){
		MoimRequest req = getRequest(636);
		req.setParam("PL1", wifiKey);
		req.setParam("PL2", sKey);
		req.setParam("PI1", pageSize);
		req.setParam("PI2", pageNo);
		
		return doPostHttp(req);
	}
	
	public static MoimResponse getShareWifiSymList(String wifiKey, String sKey, String pageSize, String pageNo, String searchType, boolean bSSL){
		MoimRequest req = getRequest(638);
		req.setParam("PL1", wifiKey);
		req.setParam("PL2", sKey);
		req.setParam("PI1", pageSize);
		req.setParam("PI2", pageNo);
		req.setParam("PI3", searchType);
		
		return doPostHttp(req);
	}
	
	public static MoimResponse addShareWifiRep(String wifiKey, String sKey, String contents, boolean bSSL){
		MoimRequest req = getRequest(641);
		req.setParam("PL1", wifiKey);
		req.setParam("PL2", sKey);
		// Reply contents are hex-encoded; the Wi-Fi key and share key go in the long slots.
		req.setParam("PSX1", ByteUtils.toHexString(contents.getBytes()));
		
		return doPostHttp(req);
	}

	public static MoimResponse modShareWifiRep(String wifiKey, String sKey, String repNo, String contents, boolean bSSL){
		MoimRequest req = getRequest(642);
		req.setParam("PL1", wifiKey);
		req.setParam("PL2", sKey);
		// The reply number takes the third long slot after the Wi-Fi key and share key.
		req.setParam("PL3", repNo);
		req.setParam("PSX1", ByteUtils.toHexString(contents.getBytes()));
		
		return doPostHttp(req);
	}

	public static MoimResponse delShareWifiRep(String wifiKey, String sKey, String repNo, boolean bSSL){
		MoimRequest req = getRequest(643);
		req.setParam("PL1", wifiKey);
		req.setParam("PL2", sKey);
		req.setParam("PL3", repNo);
		
		return doPostHttp(req);
	}
	
	public static MoimResponse addShareWifiSym(String wifiKey, String sKey, String symType, String badType, boolean bSSL){
		MoimRequest req = getRequest(651);
		req.setParam("PL1", wifiKey);
		req.setParam("PL2", sKey);
		// The type value goes in PI1, and PI2 carries a second type code.
		req.setParam("PI1", symType);
		req.setParam("PI2", badType);
		
		return doPostHttp(req);
	}
	
	public static MoimResponse delShareWifiSym(String wifiKey, String sKey, String symType, boolean bSSL){
		MoimRequest req = getRequest(653);
		req.setParam("PL1", wifiKey);
		req.setParam("PL2", sKey);
		req.setParam("PI1", symType);
		
		return doPostHttp(req);
	}
	
	public static MoimResponse moimSnsJoin(String gpk, boolean bSSL){
		MoimRequest req = getRequest(MoimRequest.IMODE_MOIM_SNS_JOIN);
		// Sends only the group key on top of the base parameters.
		req.setParam(MoimRequest.getKey(MoimParams.KEY_MOIMGPK), gpk);
		return doPostHttp(req);
	}
	
	/**
	 * The caller supplies the input mode; the long values use the long overload of setParam.
	 */
	public static MoimResponse getMoimChannelNotiList(int cmd, long copk, long lastItemId, int pageSize, boolean bSSL){
		MoimRequest req = getRequest(cmd);
		req.setParam("PL1", copk);
		req.setParam("PL2", lastItemId);
		req.setParam("PI1", pageSize);
		return doPostHttp(req);
	}		

	/**
	 * Same layout as the list call, with the item id in PL2 and no page size.
	 */
	public static MoimResponse getMoimChannelNotiInfo(int cmd, long copk, long itemId, boolean bSSL){
		MoimRequest req = getRequest(cmd);
		req.setParam("PL1", copk);
		req.setParam("PL2", itemId);
		return doPostHttp(req);

	}
		
}

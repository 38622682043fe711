/*
 * Builds board and gallery request parameters and encrypts them for either HTTP or TCP transport.
 * Both encoders walk the pairs in insertion order and pass the version, language and share-file
 * keys through in clear. They hex-encode the text of selected keys, join the rest as key=value
 * with '&', and encrypt that string with AES/ECB/PKCS5Padding under the given seed key as the
 * mParam value. The HTTP form returns a list of pairs, and the TCP form returns one query string
 * as bytes.
 */
package com.melrenia.nearbig.protocol;

import com.melrenia.util.AESCryptS;
import com.melrenia.util.ByteUtils;

import java.util.ArrayList;
import java.util.Iterator;

import javax.crypto.Cipher;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class BoardRequest extends BaseRequest implements BoardParams {

	/**
	 * A third clear-text key, alongside HKEY_VERSION and HKEY_LANGCODE, that both encoders leave
	 * out of the encrypted part.
	 */
	public static String HKEY_SHAREFILE = "HPS2";
	
	/**
	 * ikey must be between 0 and 0x34, or the array lookup throws ArrayIndexOutOfBoundsException.
	 */
	public static String getKey(int ikey) {
		return resKeyInfo[ikey].key;
	}
	/**
	 * Neither encoder below reads this flag; each one decides what to hex-encode from its own
	 * fixed key list.
	 */
	public static boolean getHexEnc(int ikey) {
		return resKeyInfo[ikey].bHexEnc;
	}	
	
	// IMODE
	public static final int IMODE_LOGIN = 0;
	
	// Gallery
  public static final int IMODE_ADD = 111;	
  public static final int IMODE_MODIFY = 115;
  public static final int IMODE_SETTARGETS = 116;
  public static final int IMODE_DELETE = 117;
  public static final int IMODE_DELETE_GPSINFO = 118;
  public static final int IMODE_GETITEM = 119;  
  public static final int IMODE_GETLIST_IMAGE = 121;
  public static final int IMODE_GETINFO_IMAGEGEO = 125;
  public static final int IMODE_GETLIST_IMAGEMONTH = 123;
  public static final int IMODE_GETLIST_IMAGEGEO = 127;
  
	public static final int IMODE_GETLISTRECENT = 90;  
	public static final int IMODE_GETLIST_SEARCH = 91;
	public static final int IMODE_GETLIST_SEARCH_WIFI = 93;
	
  public static final int IMODE_GETLISTMY = 101;
  public static final int IMODE_GETLISTLM = 103;
  public static final int IMODE_GET_EXTINFO = 102;
  
	// Reply
	public static final int IMODE_GETREPLYLIST_EXT = 203;	
	public static final int IMODE_REPLY_ADD_EXT = 211;
  public static final int IMODE_REPLY_MODIFY_EXT = 215;
  public static final int IMODE_REPLY_SETTARGETS_EXT = 216;  
	public static final int IMODE_REPLY_DELETE_EXT = 217;
	
	// Sympathy
	public static final int IMODE_GETSYMPATHYLIST = 170;
	public static final int IMODE_SYMPATHY_ADD = 171;
	public static final int IMODE_SYMPATHY_DELETE = 177;
	
	// Gallery Bookmark 
	public static final int IMODE_BOOKMARK_ADD = 411;
	public static final int IMODE_BOOKMARK_DELETE = 417;
	public static final int IMODE_BOOKMARK_BNOS = 419;	
	
	
	// Gallery Album
	public static final int IMODE_ALBUM_LIST = 361;
	public static final int IMODE_ALBUM_ADD = 301;
	public static final int IMODE_ALBUM_EDIT = 311;
	public static final int IMODE_ALBUM_DELETE = 316;
	
	public static final int IMODE_ALBUM_GETLIST_IMAGE = 366;
	public static final int IMODE_ALBUM_GETLIST_IMAGE4MOVE = 368;
	
	public static final int IMODE_ALBUM_ADD_IMAGE = 331;
	public static final int IMODE_ALBUM_DEL_IMAGE = 336;		
	
	public static final int IMODE_GET_THUMBNAILS = 370;	

	// File Send
	public static final int IMODE_BOARD_SENDFILE = 11;	
	public static final int IMODE_REQUESTED_CFILE_DOWNLOAD = 190;		
	
	public BoardRequest() {
		super();
	}	
	
	@Override
	public ArrayList<NameValuePair> getEncParams4Http(String seedKey) {

		StringBuilder sb = new StringBuilder();
		ArrayList<NameValuePair> _newEncParam = new ArrayList<NameValuePair>();

		// bFirst puts '&' only between encrypted pairs, so for [version, title, bno] the plain
		// text is "title=…&bno=…" with no leading separator.
		boolean bFirst = true;

		for (@SuppressWarnings("rawtypes")
		Iterator itr = nameValuePairs.iterator(); itr.hasNext();) {
			NameValuePair element = (NameValuePair) itr.next();

			// Clear pairs are added as the same objects and in their original order, and mParam
			// always comes last.
			if (element.getName().equals(HKEY_VERSION) || element.getName().equals(HKEY_LANGCODE) || element.getName().equals(HKEY_SHAREFILE)) {

				_newEncParam.add(element);
			} else {

				if (bFirst)
					bFirst = false;
				else
					sb.append("&");

				String value = element.getValue();
				String key = element.getName();
				
				// 텍스트 인코딩이 필요한 키값들에 대한 변환작업
				if (value == null) value = "";	
				
				// Only these four keys are hex-encoded here, whereas the TCP encoder also covers
				// locName, gName and any key containing "PSX". getBytes uses the platform default
				// charset, so "Hi" becomes the bytes 0x48 0x69 before it is turned into hex text.
				if (key.equals(getKey(KEY_TITLE)) || key.equals(getKey(KEY_CONTENTS)) || 
						key.equals(getKey(KEY_WRITE_NAME)) || key.equals(getKey(KEY_FILENAME))) {

					value = ByteUtils.toHexString(value.getBytes());
				}

				// Other values are appended as they are, so an '&' or '=' inside one reads as a
				// separator if the decrypted string is split.
				sb.append(key).append("=").append(value);
			}
		}


		// 암호화
		String encParams = "";

  	 	try {	  		
  			AESCryptS aes = new AESCryptS(seedKey);
  	  	 	aes.init ("AES/ECB/PKCS5Padding", Cipher.ENCRYPT_MODE);		
  	  	 	encParams = aes.encodeString(sb.toString());
  		} catch (Exception e) {
  			// Any encryption failure is rethrown unchecked, so no request is built with an empty
  			// mParam.
  			throw new IllegalStateException(e);
  		}		

		_newEncParam.add(new BasicNameValuePair(HKEY_HTTPPARAM, encParams));			
		
		return _newEncParam;
	}
	
	/**
	 * Same content as getEncParams4Http but flattened into one string: clear pairs joined by '&'
	 * through bFirstVL, then "&mParam=" and the ciphertext, returned as bytes in the default
	 * charset. Clear values are not null-checked, so string concatenation writes a null value as
	 * "null".
	 */
	public byte[] getEncParams4Tcp(String seedKey) {

		StringBuilder params = new StringBuilder();
		StringBuilder sb = new StringBuilder();

		boolean bFirstVL = true;
		boolean bFirst = true;

		for (@SuppressWarnings("rawtypes")
		Iterator itr = nameValuePairs.iterator(); itr.hasNext();) {
			NameValuePair element = (NameValuePair) itr.next();

			if (element.getName().equals(HKEY_VERSION) || element.getName().equals(HKEY_LANGCODE) || element.getName().equals(HKEY_SHAREFILE)) {
				
				if (bFirstVL) bFirstVL = false;
				else params.append("&");
					
				params.append(element.getName() + "=" + element.getValue());				
			} else {

				if (bFirst)
					bFirst = false;
				else
					sb.append("&");

				String value = element.getValue();
				
				if (value == null) value = "";
				
				String key = element.getName();
				
				// 텍스트 인코딩이 필요한 키값들에 대한 변환작업
				if (key.equals(getKey(KEY_TITLE)) || key.equals(getKey(KEY_CONTENTS)) || 
						key.equals(getKey(KEY_WRITE_NAME)) || key.equals(getKey(KEY_FILENAME)) ||
						key.equals(getKey(KEY_LOCNAME)) || key.equals(getKey(KEY_GNAME)) ||
						key.indexOf("PSX") >= 0) {
					
					value = ByteUtils.toHexString(value.getBytes());
				}
				
				 
				sb.append(element.getName()).append("=").append(value);		  		
			}
		}


		// 암호화
		String encParams = "";

  	 	try {	  		
  			AESCryptS aes = new AESCryptS(seedKey);
  	  	 	aes.init ("AES/ECB/PKCS5Padding", Cipher.ENCRYPT_MODE);		
  	  	 	encParams = aes.encodeString(sb.toString());
  		} catch (Exception e) {
  			throw new IllegalStateException(e);
  		}		

  		// With no clear pairs, the result starts with the separator, as in "&mParam=…".
  		params.append("&" + HKEY_HTTPPARAM + "=" + encParams);
  		
  		return params.toString().getBytes();
	}
}

/*
 * Keeps static helpers for moim rows in MoimDBAdapter: it lists moims for selection, reads a
 * moim's isSecret flag and stored key, and manages versioned AES keys in the MoimSecKeys table.
 * Incoming key blobs are RSA-decrypted with the private key kept in PropertyUtil, trying the
 * current key first and then the backup. New keys are stored locally, then RSA-encrypted for each
 * member and queued through addJob. The static _secureKeyRequested list links requestMoimSecureKey
 * and reciveMoimSecureKey, so each gpk and version is asked for once until its reply arrives.
 * Export and import move all key versions of one moim through a file, AES-encrypted with a key
 * built from uopk and gpk.
 */
package com.melrenia.nearbig.moim;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.melrenia.nearbig.board.MoimSelectAdapter;
import com.melrenia.nearbig.chat.ChatTools;
import com.melrenia.nearbig.conf.NMConfiguration;
import com.melrenia.nearbig.data.MoimInfo;
import com.melrenia.nearbig.data.MoimMember;
import com.melrenia.nearbig.data.MoimSecKeysItem;
import com.melrenia.nearbig.db.MoimDBAdapter;
import com.melrenia.nearbig.db.MoimDBAdapter.MoimColumns;
import com.melrenia.nearbig.manager.MoimDataManager;
import com.melrenia.nearbig.protocol.MoimProtocolHelper;
import com.melrenia.nearbig.protocol.MoimRequest;
import com.melrenia.nearbig.protocol.ProtocolTools;
import com.melrenia.nearbig.schedule.MoimScheduleUtil;
import com.melrenia.util.AESCryptS;
import com.melrenia.util.ByteUtils;
import com.melrenia.util.PropertyUtil;
import com.melrenia.util.RSATools;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;

import javax.crypto.Cipher;

/**
 * Holds only static methods and a single static field, so no instance is ever needed.
 */
public class MoimTools {

	public static ArrayList<MoimInfo> getMoimInfos(Context context, int qryType, MoimSelectAdapter adapter, String _prevTargetPks){
		// Passes expectSecretMoim as false, so any qryType other than 50 uses the fetchMoims(62,
		// 9) query.
		return getMoimInfos(context, qryType, adapter, _prevTargetPks, false);
	}
	
	/**
	 * Picks one of three fetchMoims queries, walks the cursor and keeps only rows that are
	 * accepted, not yet activated, or OEM groups. When _prevTargetPks is non-null, each kept
	 * accepted or not-activated row whose share-target string occurs in it is also put into
	 * adapter's checked-item map under its row _id. In that case adapter must be non-null.
	 */
	public static ArrayList<MoimInfo> getMoimInfos(Context context, int qryType, MoimSelectAdapter adapter, String _prevTargetPks, boolean expectSecretMoim){
    	Cursor mDBCursor;
    	MoimDBAdapter dba = MoimDBAdapter.getInstance(context);
    	// qryType 50 selects fetchMoims(3, 0); every other value selects by expectSecretMoim.
    	if(qryType == 50){
			mDBCursor = dba.fetchMoims(3, 0);
			
    	} else {
    		if(expectSecretMoim){
    			mDBCursor = dba.fetchMoims(63, 9);
    			
    		} else {
    			mDBCursor = dba.fetchMoims(62, 9);
    		}
    	}
		
    	ArrayList<MoimInfo> items = new ArrayList<MoimInfo>();
		MoimInfo minfo;

		// Columns are read by position, so this loop depends on the column order the fetchMoims
		// queries return: 5 is the owner uopk, and 27 and 28 are moim type and cgs type.
		mDBCursor.moveToFirst();
		while (!mDBCursor.isAfterLast()) {
			long _id = mDBCursor.getLong(0);
			String gpk = mDBCursor.getString(1);
			int status = mDBCursor.getInt(2);
			String title = mDBCursor.getString(3);
			int memCnt = mDBCursor.getInt(8);
			int acpMemCnt = mDBCursor.getInt(9);
			long photoId = mDBCursor.isNull(10) ? -1 : mDBCursor.getLong(10);
			long ouopk = mDBCursor.getLong(5);
			mDBCursor.getLong(26);
			int moimType = mDBCursor.getInt(27);
			int cgsType = mDBCursor.getInt(28);
			
			// A channel row whose cgsType is CGSTYPE_VIEW stays visible to non-owners. Every skip
			// path calls moveToNext before continue; without it the loop would read the same row
			// forever.
			if(moimType == MoimDBAdapter.MoimColumns.MOIMTYPE_CHANNEL && NMConfiguration.getInstance(context).getUOPK() != ouopk 
					&& cgsType != MoimDBAdapter.MoimColumns.CGSTYPE_VIEW){
				// 채널그룹에 소유자가 아니면 보여주지 않는다. 
				mDBCursor.moveToNext();
				continue;
			}
			
			if(status == MoimColumns.STATUS_CHANNEL_PLUS_NOJOIN){
				// 채널 플러스 그룹은 화면에 표시하지 않는다.
				mDBCursor.moveToNext();
				continue;
			}
			
			// Rows with any other status, apart from OEM groups, are dropped without a trace.
			if(status == MoimColumns.STATUS_ACCEPTED || status == MoimColumns.STATUS_NOACTIVATE){
				minfo = new MoimInfo(_id, gpk, title, null, status, -1, null, null, memCnt, acpMemCnt, photoId);
				items.add(minfo);
				if(_prevTargetPks != null){
					// Uses target type 1 with this gpk, and a plain substring search in
					// _prevTargetPks decides whether the row was checked before.
					String targetG = ProtocolTools.getShareFileTargets(1, gpk , null);
					if(_prevTargetPks.indexOf(targetG) >= 0){
						adapter.getCheckedItem().put(_id, minfo);
					}
				}
			} else if(status == MoimColumns.STATUS_OEMGROUP) {
				// OEM-group rows take their two counts from getOEMAddrInfo instead of the cursor
				// and have no photo (-1). They are listed only when the first count is above zero.
				int[] addrInfo = dba.getOEMAddrInfo(_id);
				if(addrInfo[0] > 0){
					minfo = new MoimInfo(_id, gpk, title, null, status, -1, null, null, addrInfo[0], addrInfo[1], -1);
					items.add(minfo);
				}
			} 
			mDBCursor.moveToNext();
		}
		mDBCursor.close();
		
		return items;
	}
	
	/**
	 * Returns true only when the row with this _id has isSecret exactly "Y". A missing row, a null
	 * value or any exception keeps the default "N" and gives false. The inner catch in finally
	 * means a cursor left null by a failed query does not throw.
	 */
	public static boolean isSecertMoim(Context context, long moimID){
		MoimDBAdapter dba = MoimDBAdapter.getInstance(context);
		Cursor mDBCursor = null;
		String isSecret = "N";
		try {
			mDBCursor = dba.getRawQuery( " select isSecret from Moim where _id = " + moimID);
			// Column 0 is read right after this check without moveToFirst, so the cursor from
			// getRawQuery must already stand on its first row.
			if(!mDBCursor.isAfterLast()) {
				isSecret = mDBCursor.getString(0);
			}
		} catch (Exception e) {
			
		} finally {
			try { mDBCursor.close();
			} catch (Exception e2) {
			}
		}
		return "Y".equals(isSecret);
	}
	
	/**
	 * Same lookup and fallbacks as the id overload, matched on gpk instead of _id.
	 */
	public static boolean isSecertMoim(Context context, String gpk){
		MoimDBAdapter dba = MoimDBAdapter.getInstance(context);
		Cursor mDBCursor = null;
		String isSecret = "N";
		try {
			mDBCursor = dba.getRawQuery( " select isSecret from Moim where gpk = " + gpk);
			if(!mDBCursor.isAfterLast()) {
				isSecret = mDBCursor.getString(0);
			}
		} catch (Exception e) {
			
		} finally {
			try { mDBCursor.close();
			} catch (Exception e2) {
			}
		}
		return "Y".equals(isSecret);
	}
	
	/**
	 * Decrypts an RSA-wrapped moim key. The decoded bytes are laid out as an 8-byte expiry, then
	 * the key, then 8 trailing bytes. The blob is accepted only when that expiry equals the one
	 * stored for the private key used. Result [0] holds the key and [1] the trailing 8 bytes, so a
	 * 40-byte decode gives a 24-byte key (40-8-8). The method returns null when neither private
	 * key yields a match.
	 */
	public static byte[][] parseSecureKey(Context context, String msg){
		//get privateKey
		String myPrivateKey = PropertyUtil.getInstance(context).getProperty("sec.prvkey");
		long myExpire = PropertyUtil.getInstance(context).getPropertyLong("sec.expire", 0);
		long myExpireBk = PropertyUtil.getInstance(context).getPropertyLong("sec.expire.bk", 0);
		// Stored expiries are in seconds, so milliseconds are divided by 1000 before comparing.
		long curTime4Sec = System.currentTimeMillis() / 1000;
		
		byte[][] moimSeckey = null;
		
		// The current key is tried only while its expiry has not passed.
		if(myExpire >= curTime4Sec){
			try {
				byte[] decode = RSATools.decodeMoimKey(msg, myPrivateKey);
				long expire = ByteUtils.Bytes2Long(decode);
				if(myExpire == expire){
					moimSeckey = new byte[2][];
					// A decode shorter than 16 bytes makes this size negative. The exception is
					// caught, and the backup key is then tried.
					moimSeckey[0] = new byte[decode.length - 8 - 8];
					System.arraycopy(decode, 8, moimSeckey[0], 0, moimSeckey[0].length);
					
					moimSeckey[1] = new byte[8];
					System.arraycopy(decode, (decode.length - 8), moimSeckey[1], 0, 8);
					
					// Here the method returns at once, so the backup key is never tried for a blob
					// whose middle part is under 2 bytes, for example a 17-byte decode.
					if(moimSeckey[0].length < 2){
						// 키정보 이상, 너무 짧음
						moimSeckey = null;
						return moimSeckey;
					}
				}
			} catch (Exception e) {
				// 키이상
				e.printStackTrace();
			}
		}
		
		// Also reached when the current key's embedded expiry did not match or its decryption
		// threw.
		if(moimSeckey == null && myExpireBk >= curTime4Sec){
			// 키를 만료시간과 업데이트 시점에 따라서 현재키 백업키를 이용해서 복호하려는 시도를 함.
			myPrivateKey = PropertyUtil.getInstance(context).getProperty("sec.prvkey.bk");
			try {
				byte[] decode = RSATools.decodeMoimKey(msg, myPrivateKey);
				long expire = ByteUtils.Bytes2Long(decode);
				if(myExpireBk == expire){
					moimSeckey = new byte[2][];
					moimSeckey[0] = new byte[decode.length - 8 - 8];
					System.arraycopy(decode, 8, moimSeckey[0], 0, moimSeckey[0].length);
					
					moimSeckey[1] = new byte[8];
					System.arraycopy(decode, (decode.length - 8), moimSeckey[1], 0, 8);
					
					if(moimSeckey[0].length < 2){
						// 키정보 이상, 너무 짧음
						moimSeckey = null;
					}
				}
			} catch (Exception e) {
				// 키이상
				e.printStackTrace();
			}	
		}
		
		return moimSeckey;
	}
	
	/**
	 * Returns the moim's SECRETKEY column decoded from hex, or null when there is no row or any
	 * step throws.
	 */
	public static byte[] getSecretKey4MoimID(Context context, long moimID){
    	MoimDBAdapter dba = MoimDBAdapter.getInstance(context);
		Cursor mDBCursor = null;
		byte[] keys = null;
		try {
			mDBCursor = dba.getRawQuery( " select SECRETKEY from Moim where _id = " + moimID);
			if(!mDBCursor.isAfterLast()) {
				keys = ByteUtils.toBytesFromHexString(mDBCursor.getString(0));
			}
		} catch (Exception e) {
			keys = null;
		} finally {
			try { mDBCursor.close();
			} catch (Exception e2) {
			}
		}
		
		return keys;
	}
	
	/**
	 * Returns a cipher ready to decrypt with AES/ECB/PKCS7Padding, or null when construction or
	 * init throws, so callers must check for null.
	 */
	public static AESCryptS getAESCryptSDec4Key(byte[] key){
		AESCryptS aes = null;
		try {
			aes = new AESCryptS(key);
		    aes.init("AES/ECB/PKCS7Padding", Cipher.DECRYPT_MODE);
		} catch (Exception e) {
			e.printStackTrace();
			aes = null;
		} 

		return aes;
	}
	
	/**
	 * Encrypting twin of getAESCryptSDec4Key, with the same null-on-failure rule.
	 */
	public static AESCryptS getAESCryptSEnc4Key(byte[] key){
		AESCryptS aes = null;
		try {
			aes = new AESCryptS(key);
		    aes.init("AES/ECB/PKCS7Padding", Cipher.ENCRYPT_MODE);
		} catch (Exception e) {
			e.printStackTrace();
			aes = null;
		} 
		
		return aes;
	}
	
	
	/**
	 * Builds a fresh cipher on each call. Any failure, such as a bad key length or bad input, is
	 * printed and gives null.
	 */
	public static String decodeMsg(String msg, byte[] keys){
		String s = null;
		try {
		    AESCryptS aes = new AESCryptS(keys);
		    aes.init("AES/ECB/PKCS7Padding", Cipher.DECRYPT_MODE);
			s = aes.decodeString(msg);
		} catch (Exception e) {
			// s == null
			e.printStackTrace();
		} 
		
		return s;
	}
	
	/**
	 * Mirrors decodeMsg in encrypt mode, returning null on any failure.
	 */
	public static String encodeMsg(String msg, byte[] keys){
		String s = null;
		try {
		    AESCryptS aes = new AESCryptS(keys);
		    aes.init("AES/ECB/PKCS7Padding", Cipher.ENCRYPT_MODE);
			s = aes.encodeString(msg);
		} catch (Exception e) {
			// s == null
			e.printStackTrace();
		} 
		
		return s;
	}	
	

	///////////////////////////////////////////////////////////////////////////////////////////////////////////////
	// Secure Key Exchange by MoimSecKeysItems
	//
	// getMoimSecretKeysArrayList
	// getMoimSecretKeysItem
	// getLastMoimSecretKeysItem
	// insertMoimSecKeys
	// insertMoimSecKeysItem
	// makeMoimSecKeysItem
	// deleteMoimSecretKeysItem
	// deleteMoimSecretKeysItem4MoimID
	// deleteMoimSecretKeysItem
	//
	// requestMoimSecureKey 
	// reciveMoimSecureKey
	//
	///////////////////////////////////////////////////////////////////////////////////////////////////////////////

	public static ArrayList<MoimSecKeysItem> getMoimSecretKeysArrayList(Context context, long moimID){
    	// Lists every key version of the moim in ascending secretKeyVer order. A key that
    	// hex-decodes to fewer than 5 bytes is kept as an entry with a null key, so the version
    	// stays visible for a new request. Any exception empties the list rather than returning
    	// part of it.
    	ArrayList<MoimSecKeysItem> arrMoimSecKeys = new ArrayList<MoimSecKeysItem>();
    	MoimDBAdapter dba = MoimDBAdapter.getInstance(context);
		Cursor mDBCursor = null;
		try {
			mDBCursor = dba.getRawQuery(
				  " select _id "
				+ " ,moimID "
				+ " ,secretKeyVer "
				+ " ,secretKey "
				+ " ,modifiedTime "
				+ " from MoimSecKeys "
				+ " where moimID = " + moimID
				+ " order by secretKeyVer asc"
			);
			// No moveToFirst is called, so this relies on the cursor from getRawQuery already
			// standing on its first row.
			while(!mDBCursor.isAfterLast()) {
				long _id = mDBCursor.getLong(0);
				long keyVer = mDBCursor.getLong(2);
				byte[] key = ByteUtils.toBytesFromHexString(mDBCursor.getString(3));
				if(key != null && key.length < 5){	// 제대로 받지 못했으므로 재요청한다.
					key = null;
				}					
				long modify = mDBCursor.getLong(4);
				arrMoimSecKeys.add(new MoimSecKeysItem(_id, moimID, keyVer, key, modify));
				mDBCursor.moveToNext();
			}
		} catch (Exception e) {
			arrMoimSecKeys.clear();
		} finally {
			try { mDBCursor.close();
			} catch (Exception e2) {
			}
		}
		return arrMoimSecKeys;
	}

	/**
	 * Returns the first match in ascending version order, or null. A negative secKeyID or
	 * secKeyVer drops that condition. For example, (-1, 7, 1000) queries moimID = 7 and
	 * secretKeyVer = 1000.
	 */
	public static MoimSecKeysItem getMoimSecretKeysItem(Context context, long secKeyID, long moimID, long secKeyVer){
		MoimSecKeysItem secKeysItem = null;
    	MoimDBAdapter dba = MoimDBAdapter.getInstance(context);
		Cursor mDBCursor = null;
		try {
			mDBCursor = dba.getRawQuery(
					  " select _id "
					+ " ,moimID "
					+ " ,secretKeyVer "
					+ " ,secretKey "
					+ " ,modifiedTime "
					+ " from MoimSecKeys"
					+ " where moimID = " + moimID
					+ (secKeyID > -1 ? " and _id = " + secKeyID : "")
					+ (secKeyVer > -1 ? " and secretKeyVer = " + secKeyVer : "")
					+ " order by " + "secretKeyVer" + " asc"
			);
			if(!mDBCursor.isAfterLast()) {
				long _id = mDBCursor.getLong(0);
				long keyVer = mDBCursor.getLong(2);
				byte[] key = ByteUtils.toBytesFromHexString(mDBCursor.getString(3));
				if(key != null && key.length < 5){	// 제대로 받지 못했으므로 재요청한다.
					key = null;
				}					
				long modify = mDBCursor.getLong(4);
				secKeysItem = new MoimSecKeysItem(_id, moimID, keyVer, key, modify);
			}
		} catch (Exception e) {
			secKeysItem = null;
		} finally {
			try { mDBCursor.close();
			} catch (Exception e2) {
			}
		}
		return secKeysItem;
	}
	
	/**
	 * Same row mapping as getMoimSecretKeysItem, but ordered descending, so the highest
	 * secretKeyVer (the newest) comes back.
	 */
	public static MoimSecKeysItem getLastMoimSecretKeysItem(Context context, long moimID){
		MoimSecKeysItem secKeysItem = null;
    	MoimDBAdapter dba = MoimDBAdapter.getInstance(context);
		Cursor mDBCursor = null;
		try {
			mDBCursor = dba.getRawQuery( 
					  " select _id "
					+ " ,moimID "
					+ " ,secretKeyVer "
					+ " ,secretKey "
					+ " ,modifiedTime "
					+ " from MoimSecKeys"
					+ " where moimID = " + moimID
					+ " order by " + "secretKeyVer" + " desc "
			);
			if(!mDBCursor.isAfterLast()) {
				long _id = mDBCursor.getLong(0);
				long keyVer = mDBCursor.getLong(2);
				byte[] key = ByteUtils.toBytesFromHexString(mDBCursor.getString(3));
				if(key != null && key.length < 5){	// 제대로 받지 못했으므로 재요청한다.
					key = null;
				}					
				long modify = mDBCursor.getLong(4);
				secKeysItem = new MoimSecKeysItem(_id, moimID, keyVer, key, modify);
			}
		} catch (Exception e) {
			secKeysItem = null;
		} finally {
			try { mDBCursor.close();
			} catch (Exception e2) {
			}
		}
		return secKeysItem;
	}
	
	/**
	 * Replaces every stored key of the moim with moim.getSecKeys(). The delete runs first, so a
	 * null or empty list just clears the moim's keys. Each inserted item gets its new row id
	 * through setId, and null keys are stored as null.
	 */
	public static void insertMoimSecKeys(Context context, MoimInfo moim){
		// item 추가시 기존 데이터 다 지우고 insert함.
		deleteMoimSecretKeysItem4MoimID(context, moim.getId());
		ArrayList<MoimSecKeysItem> arrMoimSecKeys = moim.getSecKeys();
		if(arrMoimSecKeys != null && arrMoimSecKeys.size() > 0){
	    	MoimDBAdapter dba = MoimDBAdapter.getInstance(context);
	    	for(int i = 0 ; i < arrMoimSecKeys.size(); i++){
	    		MoimSecKeysItem moimSecKeysItem = arrMoimSecKeys.get(i);
	    		
		    	ContentValues initialValues = new ContentValues();
		    	initialValues.put("moimID", moim.getId());
		    	initialValues.put("secretKeyVer", moimSecKeysItem.getSecretKeyVer());
		    	initialValues.put("secretKey", (moimSecKeysItem.getSecretKey() != null ? ByteUtils.toHexString(moimSecKeysItem.getSecretKey()) : null));
		    	initialValues.put("modifiedTime", moimSecKeysItem.getModifiedTime());
		    	long secKeyID = dba.insertAnyTable("MoimSecKeys", initialValues);
		    	moimSecKeysItem.setId(secKeyID);
	    	}
		}
	}
	
	/**
	 * Works as an upsert on (moimID, secretKeyVer): the row with that version is deleted, then the
	 * item is inserted and given its new row id.
	 */
	public static void insertMoimSecKeysItem(Context context, MoimSecKeysItem moimSecKeysItem){
		// 같은 버전의 기존 데이터를 지우고 insert함.
		deleteMoimSecretKeysItem(context, moimSecKeysItem.getMoimID(), moimSecKeysItem.getSecretKeyVer());
		if(moimSecKeysItem != null){
	    	MoimDBAdapter dba = MoimDBAdapter.getInstance(context);
	    	
	    	ContentValues initialValues = new ContentValues();
	    	initialValues.put("moimID", moimSecKeysItem.getMoimID());
	    	initialValues.put("secretKeyVer", moimSecKeysItem.getSecretKeyVer());
	    	initialValues.put("secretKey", (moimSecKeysItem.getSecretKey() != null ? ByteUtils.toHexString(moimSecKeysItem.getSecretKey()) : null));
	    	initialValues.put("modifiedTime", moimSecKeysItem.getModifiedTime());
	    	long secKeyID = dba.insertAnyTable("MoimSecKeys", initialValues);
	    	moimSecKeysItem.setId(secKeyID);
		}
	}

	// creates a new AES key for the moim and queues it, encrypted per member, for sending
	public static void makeMoimSecKeysItem(Context context, long moimID){
		// The version is the creation time in milliseconds, so versions grow with age and
		// getLastMoimSecretKeysItem returns the newest.
		long newSecKeyVer = System.currentTimeMillis();	//  현재시간으로 같는다.
		byte[] newSecKey = ChatTools.generateAESKey();
		MoimSecKeysItem newMoimSecKeysItem = new MoimSecKeysItem(-1, moimID, newSecKeyVer, newSecKey, System.currentTimeMillis());
		// The key is stored locally before any member copy is queued, so this device keeps it even
		// when no member qualifies.
		MoimTools.insertMoimSecKeysItem(context, newMoimSecKeysItem);

		//////////////////////////////////////////////////////////
		// for moim members
		if(newMoimSecKeysItem != null){
			long curNows4Sec = System.currentTimeMillis() / 1000;
			ArrayList<MoimMember> arrMember = MoimDataManager.getInstance(context).getMembers(moimID);
			StringBuilder sbTargetSecret = new StringBuilder();
			if(arrMember != null && arrMember.size() > 0) {
				for(int i = 0 ; i < arrMember.size(); i++){
					MoimMember member = arrMember.get(i);
					// Members whose key expiry, in seconds, has passed or who have no public key
					// get no copy.
					if(member._keyExpire > curNows4Sec && member._secureKey != null){
						// 멤버 public_key가 유효시간이 다 지나지 않았으면, 
						String moimEncKey = RSATools.encodeMoimKey4Member(member._secureKey, member._keyExpire, newMoimSecKeysItem.getSecretKey(), newMoimSecKeysItem.getSecretKeyVer());
						if(moimEncKey != null){
							// Each entry is "uopk;encryptedKey;version%", so two members with
							// version 5 give "11;AAA;5%22;BBB;5%".
							sbTargetSecret.append(member.getUOPK()).append(";").append(moimEncKey).append(";").append(newMoimSecKeysItem.getSecretKeyVer()).append("%"); // 전송할 문자열 생성중
						}
					}
				}	
			}
			// No job is queued when no member produced an entry.
			if(sbTargetSecret.length() > 0){
				String gpk = String.valueOf(MoimDBAdapter.getInstance(context).getMoimGpk(moimID,false));
				// The request is not sent here; it is serialized and stored through addJob for
				// later processing.
				MoimRequest req = MoimProtocolHelper.getRequest(113, true);
				req.setParam("gpk", gpk);
				req.setParam("PS1", sbTargetSecret.toString());
				String jobdata = req.toParamString();
				MoimDBAdapter.getInstance(context).addJob(113, 1, 4, jobdata);
			}
		}
	}

	/**
	 * Removes one key row by its row _id.
	 */
	public static int deleteMoimSecretKeysItem(Context context, long secKeyID){
		MoimDBAdapter dba = MoimDBAdapter.getInstance(context);
	    return dba.deleteAnyTable("MoimSecKeys", "_id" + "=" + secKeyID, null);		
	}
	
	/**
	 * Removes every key row of the moim; insertMoimSecKeys relies on this before re-inserting.
	 */
	public static int deleteMoimSecretKeysItem4MoimID(Context context, long moimID){
		MoimDBAdapter dba = MoimDBAdapter.getInstance(context);
	    return dba.deleteAnyTable("MoimSecKeys", "moimID" + "=" + moimID, null);		
	}

	/**
	 * Removes only the row matching both moimID and version, passed as bound arguments.
	 */
	public static int deleteMoimSecretKeysItem(Context context, long moimID, long secKeyVer){
		MoimDBAdapter dba = MoimDBAdapter.getInstance(context);
	    String[] args = {String.valueOf(moimID), String.valueOf(secKeyVer)};
	    return dba.deleteAnyTable(
	    	    "MoimSecKeys"
	    	    , "moimID = ? and secretKeyVer = ? "
	    	    , args
	    	);		
	}	
	
	/**
	 * Holds "gpk;secKeyVer" strings for requests already queued and awaiting a reply. It lives
	 * only in memory, so it starts empty in each new process.
	 */
	private static ArrayList<String> _secureKeyRequested = new ArrayList<String>(); 
	
	public static void requestMoimSecureKey(Context context, long moimID, String secKeyVer, boolean bForceByUser){
		// Resolves the moim's gpk from its row id, then defers to the gpk overload.
		String gpk = String.valueOf(MoimDBAdapter.getInstance(context).getMoimGpk(moimID,false));
		requestMoimSecureKey(context, gpk, secKeyVer, bForceByUser);
	}
	
	/**
	 * Queues request 111 carrying gpk, this device's public key, its expiry and the wanted
	 * version, unless the same gpk and version is already pending. bForceByUser skips that check,
	 * and a forced repeat adds a second equal entry to the list.
	 */
	public static void requestMoimSecureKey(Context context, String gpk, String secKeyVer, boolean bForceByUser){
		String uniKey = gpk + ";" + secKeyVer;
		if(bForceByUser || (!_secureKeyRequested.contains(uniKey))) {
			String pubKey = PropertyUtil.getInstance(context).getProperty("sec.pubkey");
			String keyExpire = String.valueOf(PropertyUtil.getInstance(context).getPropertyLong("sec.expire", 0));
			MoimRequest req = MoimProtocolHelper.getRequest(111, true);
			req.setParam(MoimRequest.getKey(0), gpk);
			req.setParam("PBX1", pubKey);
			req.setParam("PL1", keyExpire);
			req.setParam("PL2", secKeyVer);
			String jobdata = req.toParamString();
			MoimDBAdapter.getInstance(context).addJob(111, 1, 4, jobdata);
			_secureKeyRequested.add(uniKey);
		}
	}

	/**
	 * Removes one pending mark, built the same way as in requestMoimSecureKey, so a later request
	 * for that gpk and version is queued again.
	 */
	public static void reciveMoimSecureKey(String gpk, String secKeyVer){
		String uniKey = gpk + ";" + secKeyVer;
		_secureKeyRequested.remove(uniKey);
	}
	
	///////////////////  import export
	
	public static boolean exportMoimSecureKeys(Context context, long uopk, String gpk, long moimID, String filePath) throws Exception{
		// Writes every key version that has a key as "gpk;version;hexKey%" entries, encrypted with
		// the key from makeExportImportKey, to filePath. It returns false and writes no file when
		// the moim has no key rows or encryption returns null. gpk must parse as a long, or
		// NumberFormatException leaves the method.
		boolean sucess = false;
		
		byte[] key = makeExportImportKey(uopk, gpk);
		AESCryptS tempAes = getAESCryptSEnc4Key(key);
		
		ArrayList<MoimSecKeysItem> arrMoimSecKeys = getMoimSecretKeysArrayList(context, moimID);
		StringBuilder sb = new StringBuilder();
		
		if(arrMoimSecKeys != null && arrMoimSecKeys.size() > 0){			
			for(int i = 0 ; i < arrMoimSecKeys.size(); i++){
				MoimSecKeysItem temp = arrMoimSecKeys.get(i);
				if(temp != null && temp.getSecretKey() != null){
					sb.append(gpk).append(";").append(temp.getSecretKeyVer()).append(";").append(ByteUtils.toHexString(temp.getSecretKey())).append("%");
				}
			}

			String enKeys = tempAes.encodeString(sb.toString());
			
			if(enKeys != null){
				File to = new File(filePath);
				FileOutputStream out = new FileOutputStream(to); 
				try {
					// getBytes uses the default charset, matching new String(bfile) in
					// importMoimSecureKeys.
					out.write(enKeys.getBytes());
					out.flush();
					sucess = true;
				} finally {
					try { out.close();
					} catch (Exception e2) {
					}
				} 
			}
		}
		
		return sucess;
	}
	
	/**
	 * Reverses exportMoimSecureKeys using the key derived from the same uopk and gpk. For each
	 * entry whose gpk matches, whose version is positive and whose key is over 5 bytes, it upserts
	 * the key under moimID and refreshes the schedules for that version. It returns true when at
	 * least one entry was imported, and entries for other gpks are ignored.
	 */
	public static boolean importMoimSecureKeys(Context context, long uopk, String gpk, long moimID, String filePath) throws Exception{
		boolean sucess = false;
		
		byte[] key = makeExportImportKey(uopk, gpk);
		AESCryptS tempAes = getAESCryptSDec4Key(key);

		File src = new File(filePath);
		// The buffer is sized from the file length cast to int and filled with a single read call.
		byte[] bfile = new byte[(int)src.length()];
		FileInputStream in = new FileInputStream(src);
		try {
			in.read(bfile , 0 , bfile.length);
		} finally {
			try { in.close();
			} catch (Exception e2) {
			}
		}
		
		String enKeys = new String(bfile);
		String[] keyItem = tempAes.decodeString(enKeys).split("%");

		if(keyItem != null && keyItem.length > 0){
			for(int i = 0 ; i < keyItem.length; i++){
				// Pieces of three characters or fewer, and those with fewer than three ";" fields,
				// are skipped.
				if(keyItem[i] != null && keyItem[i].length() > 3){
					String[] keyInfos = keyItem[i].split(";");
					if(keyInfos != null && keyInfos.length > 2){
						// keyInfos[0] = gpk
						// keyInfos[1] = SecretKeyVer
						// keyInfos[2] = SecretKey ( hexString )
						
						String kgpk = keyInfos[0];
						// A version that is not a number throws out of the method; entries
						// imported before it stay in the table.
						long kSecKeyVer = Long.parseLong(keyInfos[1]);
						byte[] kSecKey = ByteUtils.toBytesFromHexString(keyInfos[2]);
						
						if(kgpk.equals(gpk) && kSecKeyVer > 0 && kSecKey != null && kSecKey.length > 5){
							MoimTools.insertMoimSecKeysItem(context, new MoimSecKeysItem(-1, moimID, kSecKeyVer, kSecKey, System.currentTimeMillis()));
							MoimScheduleUtil.refreshMoimSchedule4Seckeyver(context, gpk, moimID, kSecKeyVer);	// 복사한 키 버전에 해당하는 스케줄을 복호화해서 업데이트함.
							sucess = true;
						}
						
					}
				}
			}
		} else {
			// split never returns null, so this throws only when the decrypted text yields no
			// pieces, such as text made only of "%".
			throw new Exception("Invalid File.");
		} 
		
		return sucess;
	}

	
	// interleaves the bytes of uopk and gpk into a 16 byte key
	private static byte[] makeExportImportKey(long uopk, String gpk){
		// Even indexes take uopk's bytes and odd ones gpk's, in LongToByte order: key[0]=buopk[0],
		// key[1]=bgpk[0], and so on up to key[15]=bgpk[7]. The result depends only on these two
		// numbers, so export and import with the same pair derive the same key.
		byte[] buopk = ByteUtils.LongToByte(uopk);
		byte[] bgpk = ByteUtils.LongToByte(Long.parseLong(gpk));
		
		byte[] key = new byte[16];

		for (int i = 0; i < 8; i++) {
			key[i * 2] = buopk[i];
			key[i * 2 + 1] = bgpk[i];
		}		
		
		return key;
	}	
	
}

/*
 * Creates and stores this device's 2048-bit RSA key pair, registers its public key with the
 * server, and wraps or unwraps symmetric keys with RSA. Keys are kept as hex strings (private in
 * PKCS#8, public in X.509) in PropertyUtil under the sec.* keys. sec.register holds the state,
 * which getPublicKey and checkSecurKey move forward from 0. Expiry values are seconds since the
 * epoch. The encode methods encrypt a block led by an 8-byte expiry with a member's public key,
 * and the decode methods decrypt with a private key and return that block whole.
 */
package com.melrenia.util;

import android.content.Context;

import com.melrenia.nearbig.db.MoimDBAdapter;
import com.melrenia.nearbig.listener.AsyncTaskerUIListener;
import com.melrenia.nearbig.protocol.MoimProtocolHelper;
import com.melrenia.nearbig.protocol.MoimRequest;
import com.melrenia.nearbig.protocol.MoimResponse;
import com.melrenia.nearbig.service.MoimService;

import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

public class RSATools {
	
	/**
	 * Key lifetime in seconds: 60*60*24*30*6 = 15,552,000, i.e. 180 days, added to the current
	 * epoch seconds when a pair is made.
	 */
	public  static  long RSAKEY_EXPIRE_DUR = 60*60*24*30*6;
	/**
	 * Renewal window of 2,592,000 s (30 days): a registered key is replaced once less than this
	 * remains before its expiry.
	 */
	public  static  long RSAKEY_EXPIRE_CHG = 60*60*24*30;

	/**
	 * Returns {private, public} in that order, as callers read keys[0] as private and keys[1] as
	 * public; if generation throws, both entries stay null.
	 */
	private String[] makeSecKey() {
		String retString[] = new String[2];
		
		try {
			KeyPairGenerator keyGen = KeyPairGenerator.getInstance("RSA");
			keyGen.initialize(2048);
			KeyPair pair = keyGen.generateKeyPair();
			PublicKey 	publicKey = pair.getPublic();
			PrivateKey 	privateKey = pair.getPrivate();
			byte[] byteprivate = privateKey.getEncoded();
			byte[] bytepulibc = publicKey.getEncoded();
		 	// Hex of the encoded forms, which makePrivateKey and makePublicKey parse back.
		 	retString[0]  = ByteUtils.toHexString(byteprivate);
		 	retString[1]  = ByteUtils.toHexString(bytepulibc);
		 	
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		return retString;
	}

	/**
	 * Make the RSA PublicKey object from the hex-encoded X.509 key data
	 * @param kstr hex-encoded key
	 * @return PublicKey object
	 * @throws NoSuchAlgorithmException
	 * @throws InvalidKeySpecException
	 */
	public static PublicKey makePublicKey(String kstr )   throws NoSuchAlgorithmException, InvalidKeySpecException {
		  KeyFactory kFact = KeyFactory.getInstance("RSA");
		  PublicKey publicKey  =  kFact.generatePublic(new X509EncodedKeySpec(ByteUtils.toBytesFromHexString(kstr)));
		  return publicKey;
	}

	/**
	 * Make the RSA PrivateKey object from the hex-encoded PKCS#8 key data
	 * @param kstr hex-encoded key
	 * @return PrivateKey object
	 * @throws NoSuchAlgorithmException
	 * @throws InvalidKeySpecException
	 */
	public static PrivateKey makePrivateKey(String kstr )   throws NoSuchAlgorithmException, InvalidKeySpecException {
		  KeyFactory kFact = KeyFactory.getInstance("RSA");
		  PrivateKey privateKey = kFact.generatePrivate(new PKCS8EncodedKeySpec(ByteUtils.toBytesFromHexString(kstr)));
		  return privateKey;
	}

	/**
	 * Returns the stored public key, first creating and storing a new pair with state 1 when the
	 * state is 0 or missing; it does not register the key, so that is left to checkSecurKey.
	 */
	public static String getPublicKey(Context actContext) {
		int nReg = PropertyUtil.getInstance(actContext).getPropertyInt(PropertyUtil.PPARAM_SEC_REGISTER, 0);
		if(nReg == 0) {
			RSATools rsaTools = new RSATools();
			String[] keys = rsaTools.makeSecKey();
			System.err.println("pubkey:"+keys[1]);
			// Expiry in epoch seconds: with now = 1,000,000,000 it becomes 1,015,552,000.
			long expireTime   = System.currentTimeMillis()/1000+RSAKEY_EXPIRE_DUR;
			PropertyUtil.getInstance(actContext).setProperty(PropertyUtil.PPARAM_SEC_PUBKEY,keys[1]);
			PropertyUtil.getInstance(actContext).setProperty(PropertyUtil.PPARAM_SEC_PRVKEY,keys[0]);
			PropertyUtil.getInstance(actContext).setPropertyLong(PropertyUtil.PPARAM_SEC_EXPIRE,expireTime);
			PropertyUtil.getInstance(actContext).setPropertyInt(PropertyUtil.PPARAM_SEC_REGISTER, 1);		
		}
		String publicKey =  PropertyUtil.getInstance(actContext).getProperty(PropertyUtil.PPARAM_SEC_PUBKEY);
		return publicKey;
	}
	
	public static boolean isValidSecureKey(Context actContext) {
		long curTime4Sec   = System.currentTimeMillis()/1000;
		int nReg = PropertyUtil.getInstance(actContext).getPropertyInt(PropertyUtil.PPARAM_SEC_REGISTER, 0);
		long  expireTime = PropertyUtil.getInstance(actContext).getPropertyLong(PropertyUtil.PPARAM_SEC_EXPIRE, 0);			
		// Valid only when registered (3) and the expiry is strictly in the future; a missing
		// expiry reads as 0 and so fails.
		return (nReg==3 && (expireTime>curTime4Sec));	
	}
	
	/**
	 * Advances sec.register: 0 creates a pair and continues as 1, 1 registers the key, and 3
	 * renews the pair inside the renewal window. Registration runs directly when bForceDirect is
	 * true and is queued as a job otherwise.
	 */
	public static void checkSecurKey(Context actContext,boolean bForceDirect,AsyncTaskerUIListener l) {
	
		int nReg = PropertyUtil.getInstance(actContext).getPropertyInt(PropertyUtil.PPARAM_SEC_REGISTER, 0);
		long curTime4Sec   = System.currentTimeMillis()/1000;
		// Case 0 falls into case 1 so a freshly generated key is sent in the same call. Case 1
		// continues into case 2 only when the direct registration failed.
		switch(nReg) {
		  case  0 :
				RSATools rsaTools = new RSATools();
				String[] keys = rsaTools.makeSecKey();
				long expireTime   = curTime4Sec+RSAKEY_EXPIRE_DUR;
				PropertyUtil.getInstance(actContext).setProperty(PropertyUtil.PPARAM_SEC_PUBKEY,keys[1]);
				PropertyUtil.getInstance(actContext).setProperty(PropertyUtil.PPARAM_SEC_PRVKEY,keys[0]);
				PropertyUtil.getInstance(actContext).setPropertyLong(PropertyUtil.PPARAM_SEC_EXPIRE,expireTime);
				PropertyUtil.getInstance(actContext).setPropertyInt(PropertyUtil.PPARAM_SEC_REGISTER, 1);		
		  case  1 : 
				String pubKey  =  PropertyUtil.getInstance(actContext).getProperty(PropertyUtil.PPARAM_SEC_PUBKEY);
				// Falls back to now plus the lifetime only when no expiry is stored; the value is
				// sent as a decimal string of epoch seconds.
				String keyExpire = String.valueOf(PropertyUtil.getInstance(actContext).getPropertyLong(PropertyUtil.PPARAM_SEC_EXPIRE, RSAKEY_EXPIRE_DUR+curTime4Sec));
				if(bForceDirect) {
					// On success the state becomes 3; on failure control falls into case 2, which
					// sets 1 so the next call tries again.
					MoimResponse res =  MoimProtocolHelper.registerSecKey(pubKey,keyExpire,false);
					if(res.isSuccess()) {
						PropertyUtil.getInstance(actContext).setPropertyInt(PropertyUtil.PPARAM_SEC_REGISTER, 3);				
						break;
					}

				}
				else {
					// Queued path: the request's parameters are saved as a database job, and the
					// running service, if any, is woken to process it.
					MoimRequest req = MoimProtocolHelper.getRequest(MoimRequest.IMODE_MOIM_REG_SECKEY,true);
					req.setParam("PBX1",pubKey);
					req.setParam("PL1",keyExpire);	
					String jobdata = req.toParamString();
					MoimDBAdapter dba = MoimDBAdapter.getInstance(actContext);
					dba.addJob(MoimRequest.IMODE_MOIM_REG_SECKEY,1,4,jobdata);
					if(MoimService.getInstance()!=null) {
						MoimService.getInstance().wakeUpJob();
					}
					PropertyUtil.getInstance(actContext).setPropertyInt(PropertyUtil.PPARAM_SEC_REGISTER, 2);		
					break;
				}
		  case  2 :
				// Reached from case 1 only when the direct registration failed, and
				// also for a stored 2. The state then becomes 1.
				PropertyUtil.getInstance(actContext).setPropertyInt(PropertyUtil.PPARAM_SEC_REGISTER, 1);		
				break;
		  
		  case 3  :
				// check expire key
				long expieTimeForCheck  = PropertyUtil.getInstance(actContext).getPropertyLong(PropertyUtil.PPARAM_SEC_EXPIRE, 0);
				// Example: a key made at T expires at T+15,552,000, so renewal starts once now
				// passes T+12,960,000 (day 150); a stored expiry of 0 always triggers it.
				if(curTime4Sec>(expieTimeForCheck-RSAKEY_EXPIRE_CHG)) {
					
					// The current pair and expiry are copied into the .bk keys before the state is
					// set to 0, and the recursive call then overwrites the main keys with a new
					// pair.
					String pubKey_bk =  PropertyUtil.getInstance(actContext).getProperty(PropertyUtil.PPARAM_SEC_PUBKEY);
					String prvKey_bk =  PropertyUtil.getInstance(actContext).getProperty(PropertyUtil.PPARAM_SEC_PRVKEY);
					long   expire_bk =  expieTimeForCheck;
					PropertyUtil.getInstance(actContext).setProperty(PropertyUtil.PPARAM_SEC_PUBKEY_BK,pubKey_bk);
					PropertyUtil.getInstance(actContext).setProperty(PropertyUtil.PPARAM_SEC_PRVKEY_BK,prvKey_bk);
					PropertyUtil.getInstance(actContext).setPropertyLong(PropertyUtil.PPARAM_SEC_EXPIRE_BK,expire_bk);		
					PropertyUtil.getInstance(actContext).setPropertyInt(PropertyUtil.PPARAM_SEC_REGISTER, 0);		
					// The recursive call sees state 0, so it creates and registers a new pair; it
					// goes only one level deep, because case 0 never reaches case 3.
					checkSecurKey(actContext,bForceDirect,l);
				}
				break;
		}
	}
	
	/**
	 * Returns hex RSA ciphertext of the expiry followed by chatKey, or null when memKey or chatKey
	 * is null or any step throws. PKCS#1 v1.5 padding lets a 2048-bit key encrypt at most 245
	 * bytes, so with such a key chatKey can be at most 237 bytes.
	 */
	public  static String encodeChatKey4Member(String memKey,long memKeyExpire,byte[] chatKey) {
		String orgKey = null;
		if(memKey!=null && chatKey!=null) {
			try {
				PublicKey publicKey = makePublicKey(memKey);
				Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
				cipher.init(Cipher.ENCRYPT_MODE, publicKey);

				// Layout: bytes 0-7 hold the expiry and chatKey follows from offset 8, so a
				// 32-byte chatKey gives a 40-byte block.
				byte[] newkey = new byte[chatKey.length+8];
				byte[] expirebB = ByteUtils.LongToByte(memKeyExpire);
				
				System.arraycopy(expirebB, 0,  newkey, 0,           expirebB.length);
				System.arraycopy(chatKey,  0,  newkey, 8, chatKey.length);
				byte[] cipherText = cipher.doFinal(newkey);
				orgKey = ByteUtils.toHexString(cipherText);
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		return orgKey;
	}
	
	/**
	 * Returns the decrypted block whole, 8-byte expiry prefix included, or null when myPrivateKey
	 * is null or any step throws.
	 */
	public static byte[] decodeChatKey(String msg,String myPrivateKey) {
		byte[] binKey = null;
		if(myPrivateKey!=null) {
			try {
				PrivateKey privateKey = makePrivateKey(myPrivateKey);
				Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
				cipher.init(Cipher.DECRYPT_MODE, privateKey);
				binKey =  cipher.doFinal(ByteUtils.toBytesFromHexString(msg));
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}
		return binKey;
	}
	
	
	public  static String encodeMoimKey4Member(String memKey,long memKeyExpire,byte[] secretKey,long version ) {
		String orgKey = null;
		if(memKey!=null && secretKey!=null) {
			try {
				PublicKey publicKey = makePublicKey(memKey);
				Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
				cipher.init(Cipher.ENCRYPT_MODE, publicKey);

				// Layout: expiry in bytes 0-7, secretKey from offset 8, and version after it. A
				// 32-byte secretKey gives 48 bytes with version at offset 40, and the 245-byte
				// limit of a 2048-bit key leaves at most 229 bytes for secretKey.
				byte[] newkey = new byte[secretKey.length+8+8];
				byte[] expirebB = ByteUtils.LongToByte(memKeyExpire);
				byte[] versionB = ByteUtils.LongToByte(version);
				
				System.arraycopy(expirebB,  0,  newkey, 0,           expirebB.length);
				System.arraycopy(secretKey, 0,  newkey, 8, secretKey.length);
				System.arraycopy(versionB,  0,  newkey, 8+secretKey.length, versionB.length);
				byte[] cipherText = cipher.doFinal(newkey);
				orgKey = ByteUtils.toHexString(cipherText);
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}
		return orgKey;
	}
	
	/**
	 * Works like decodeChatKey, but the block also ends with the version, so the key lies between
	 * the first 8 and the last 8 bytes.
	 */
	public static byte[] decodeMoimKey(String msg,String myPrivateKey) {
		byte[] binKey = null;
		if(myPrivateKey!=null) {
			try {
				PrivateKey privateKey = makePrivateKey(myPrivateKey);
				Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
				cipher.init(Cipher.DECRYPT_MODE, privateKey);
				binKey =  cipher.doFinal(ByteUtils.toBytesFromHexString(msg));
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}
		return binKey;
	}
	
}

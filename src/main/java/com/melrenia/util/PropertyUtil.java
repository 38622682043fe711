/*
 * Keeps app settings as key/value pairs in one private SharedPreferences file. The file is reached
 * through a single process-wide instance, which getInstance creates on first use. Callers pass the
 * PPARAM_ constants as keys, and RSATools keeps its key pair, expiry and registration state under
 * the sec.* keys. Each setter commits before returning, and reset wipes the whole file.
 */
package com.melrenia.util;

import android.content.Context;
import android.content.SharedPreferences;

public class PropertyUtil {
	
	public final static String PPARAM_FIRSTWORKJOB        = "firstWorkJob";
	public final static String PPARAM_INITPROFILE_URL     = "init.profile.url";
	public final static String PPARAM_INITUOPK             = "init.uopk";
	public final static String PPARAM_PRS_LASTPUNCHID     = "prs.lastPunchId";
	public final static String PPARAM_SYNCSLOW            = "sync.slow";
	public final static String PPARAM_SYNCSLOW_OFFSET     = "sync.slow.offset";
	public final static String PPARAM_STOTRAGEROOT        = "storageRoot";
	public final static String PPARAM_GOOGLEACCOUNT       = "googleAccount";
	public final static String PPARAM_JIIN_CHECKTIME      = "jiinCheckTime";
	public final static String PPARAM_CHANGEDPHOTO_USER   = "profphoto.chguser";
	public final static String PPARAM_CHECKADDRBOOK       = "checkaddrbook";
	public final static String PPARAM_CHECKADDRBOOK_TIME  = "checkaddrbook.time";
	public final static String PPARAM_SEC_PUBKEY          = "sec.pubkey";
	public final static String PPARAM_SEC_PRVKEY          = "sec.prvkey";
	public final static String PPARAM_SEC_EXPIRE          = "sec.expire";
	public final static String PPARAM_SEC_REGISTER        = "sec.register";     // 0: none, 1 : generated, 2 : registering, 3 : register
	public final static String PPARAM_SEC_FIRSTUP         = "sec.firstup";
	public final static String PPARAM_SEC_PUBKEY_BK       = "sec.pubkey.bk";
	public final static String PPARAM_SEC_PRVKEY_BK       = "sec.prvkey.bk";
	public final static String PPARAM_SEC_EXPIRE_BK       = "sec.expire.bk";
	public final static String PPARAM_BOOKMARK_BOARDLIST  = "bookmark.boardlist";

	private SharedPreferences m_pros;
	private final String PROPERTIY_FILE = "nearbig.properties";
	private static PropertyUtil m_propertyUtil;
	
	private PropertyUtil(Context context) {
		// MODE_PRIVATE limits the file to this app, and the file name is fixed, so every key
		// shares one file.
		m_pros = context.getSharedPreferences(PROPERTIY_FILE, Context.MODE_PRIVATE);
	}
 
	/**
	 * Synchronized so two threads cannot both see null and build two instances; only the first
	 * call's context is used, and later contexts are ignored.
	 */
	public static synchronized PropertyUtil getInstance(Context context) {
		
		if (m_propertyUtil == null) {
			m_propertyUtil = new PropertyUtil(context);
		}
 
		return m_propertyUtil;
	}
 
	public String getProperty(String key) {
		// Returns null when the key was never stored, unlike the numeric getters, which return the
		// caller's default.
		return m_pros.getString(key, null);
	}
 
	public int getPropertyInt(String key,int  defV) {
		return m_pros.getInt(key, defV);
	}
 
	public long getPropertyLong(String key,long  defV) {
		return m_pros.getLong(key, defV);
	}

	public void setProperty(String key,String value) {
		SharedPreferences.Editor editor = m_pros.edit();
		// commit() finishes the write before returning, so a getter called afterwards sees the new
		// value.
		editor.putString(key, value).commit();
	}
 
	public void setPropertyInt(String key,int  value) {
		SharedPreferences.Editor editor = m_pros.edit();
		editor.putInt(key, value).commit();
	}
 
	public void setPropertyLong(String key,long  value) {
		SharedPreferences.Editor editor = m_pros.edit();
		editor.putLong(key, value).commit();
	}	
 
	public void reset() {
		SharedPreferences.Editor editor = m_pros.edit();
		// Each remove is committed on its own; the final clear then empties every key in the file,
		// listed here or not, so after reset all getters return null or their defaults.
		editor.remove(PPARAM_FIRSTWORKJOB).commit();
		editor.remove(PPARAM_SYNCSLOW).commit();
		editor.remove(PPARAM_SYNCSLOW_OFFSET).commit();	
		editor.remove(PPARAM_SEC_PUBKEY).commit();
		editor.remove(PPARAM_SEC_PRVKEY).commit();
		editor.remove(PPARAM_SEC_REGISTER).commit();
		editor.clear().commit();		
	}
}

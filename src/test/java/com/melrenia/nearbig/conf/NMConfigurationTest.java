/*
 * Checks that settings written through NMConfiguration and its save call, plus a value written
 * straight into the configuration table, come back on a fresh NMConfiguration. Values changed only
 * in memory after the save must not come back. restart() drops both singletons between the write
 * and the read, so the second getInstance has to load everything from storage.
 */
package com.melrenia.nearbig.conf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Context;

import com.melrenia.nearbig.db.MoimDBAdapter;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Settings kept in the moimConf row across a restart (new NMConfiguration and MoimDBAdapter). */
@RunWith(RobolectricTestRunner.class)
public class NMConfigurationTest {

	static void restart() throws Exception {
		for (Class<?> c : new Class<?>[] { NMConfiguration.class, MoimDBAdapter.class }) {
			// Both classes keep their single instance in a static field named "_instance", which
			// is reset here through reflection.
			Field f = c.getDeclaredField("_instance");
			f.setAccessible(true);
			// Only the database adapter is closed before it is dropped, so the next getInstance
			// opens a new connection instead of reusing the old one.
			if (f.get(null) instanceof MoimDBAdapter) ((MoimDBAdapter) f.get(null)).close();
			f.set(null, null);
		}
	}

	@Test
	public void settingsSurviveANewInstance() throws Exception {
		restart();
		Context ctx = RuntimeEnvironment.getApplication();
		NMConfiguration conf = NMConfiguration.getInstance(ctx);
		conf.setUOPK(77);
		conf.setPhoneNum("01012345678");
		conf.setScountryCode("82");
		conf.setLockStatus(1, "2580");
		conf.getAlrimConfig().setPopupNewMessage(true);
		conf.setSyncChatSEQ(42);
		conf.save();
		conf.setSyncChatSEQ(43);				// memory only until saveCHSEQ
		conf.setBirthday("19800101", false);	// memory only: the caller writes the table
		ContentValues v = new ContentValues();
		v.put("smallTalk", "hello");			// as MoimDataManager writes the table directly
		MoimDBAdapter.getInstance(ctx).updateConfigData(conf.getVersion(), v);

		restart();
		NMConfiguration again = NMConfiguration.getInstance(ctx);
		assertNotSame(conf, again);
		assertEquals(77, again.getUOPK());
		// The country code and the number without its leading zero are joined: "82" and
		// "01012345678" give "+821012345678".
		assertEquals("+821012345678", again.getPhoneCountryNum());
		// The lock's status and PIN survive the restart, but the lock starts out unchecked on the
		// new instance.
		assertTrue(again.getLockStatus() > 0 && again.isEqualsPw("2580") && !again.isLockChecked());
		assertEquals(null, again.getBirthday());
		assertTrue(again.getAlrimConfig().isPopupNewMessage());
		// The value is 42 because 43 was only set in memory and never saved.
		assertEquals(42, again.getSyncChatSEQ());
		assertEquals("hello", again.getSmallTalk());
	}
}

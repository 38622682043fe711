/*
 * Writes a group, its members, a board post linked to that group, a chat room and one message into
 * MoimDBAdapter. Each is then read back through the same query methods and column positions the
 * screens use. The current user is set to uopk 77, the group's owner, which decides both which
 * member insert is refused and who counts as "me".
 */
package com.melrenia.nearbig.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.melrenia.nearbig.conf.NMConfiguration;
import com.melrenia.nearbig.data.BoardItem;
import com.melrenia.nearbig.data.MoimInfo;
import com.melrenia.nearbig.db.MoimDBAdapter.BMMapColumns;
import com.melrenia.nearbig.db.MoimDBAdapter.MoimMemberColumns;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A group with its members, a board post and a chat message, read back the way the screens read them. */
@RunWith(RobolectricTestRunner.class)
public class LocalStoreTest {

	/**
	 * Reads column 3 from the cursor's current row onward without calling moveToFirst, so it
	 * relies on the query returning a cursor already on its first row; the getCount check keeps an
	 * empty cursor from being read.
	 */
	static List<String> names(Cursor c) {	// MoimListAdapter: column 3 of fetchMembersInMoim
		List<String> l = new ArrayList<String>();
		for (; c.getCount() > 0 && !c.isAfterLast(); c.moveToNext()) l.add(c.getString(3));
		c.close();
		return l;
	}

	@Test
	public void groupPostAndMessageReadBack() throws Exception {
		Context ctx = RuntimeEnvironment.getApplication();
		MoimDBAdapter dba = MoimDBAdapter.getInstance(ctx);
		// The store is reset before inserting, so the single-row counts checked below see only
		// this test's rows.
		dba.reset();
		NMConfiguration.getInstance(ctx).setUOPK(77);
		long now = System.currentTimeMillis();

		long mid = dba.insertMoim(new MoimInfo(-1, "G100", "Hiking", "Saturdays", 1, 77, "Me", "01000000000", 3, 2, 0));
		assertTrue(dba.insertMoimMember(mid, 501, "01011112222", "Kim", MoimMemberColumns.STATUS_ACCEPTED, 0, now, false));
		assertTrue(dba.insertMoimMember(mid, 0, "01033334444", "Park", MoimMemberColumns.STATUS_NOTACCEPTED, 1, now, false));
		// Uopk 77 is the current user and the group's owner, so adding them as a member returns
		// false.
		assertFalse(dba.insertMoimMember(mid, 77, "01000000000", "Me", MoimMemberColumns.STATUS_OWNER, 0, now, false));

		Cursor c = dba.fetchMoims(62);	// MoimListFragment without contact permissions
		c.moveToFirst();
		assertEquals(1, c.getCount());
		assertEquals(mid, c.getLong(0));
		assertEquals("Hiking", c.getString(3));
		c.close();
		// a subscriber is listed once known as one (Members.status 1); one invited by phone at once
		assertEquals(Arrays.asList("Park"), names(dba.fetchMembersInMoim(mid, 1)));
		ContentValues v = new ContentValues();
		v.put("status", 1);
		// Setting status 1 on uopk 501 turns Kim into a known subscriber, so Kim now appears ahead
		// of Park.
		dba.updateMember("uopk=?", v, new String[] { "501" });
		assertEquals(Arrays.asList("Kim", "Park"), names(dba.fetchMembersInMoim(mid, 1)));

		BoardItem bi = new BoardItem(9001, "first walk", 501, 0, "Kim", "01011112222", now, 0, 0, 0,
				null, null, 0, 0, 0, 0, 0, 1, null);
		// insertBoardItem returns the post's own id, 9001, not a generated row number.
		assertEquals(9001, dba.insertBoardItem(bi));
		dba.setBoardMap(BMMapColumns.TYPE_MOIM, 9001, mid);	// as BoardListViewLmFragment stores a group's post
		c = dba.getBoardListCached(61, BMMapColumns.TYPE_MOIM, mid, -1, "N", 20, null);
		assertEquals(9001, c.getLong(0));
		assertEquals(1, c.getInt(1));
		c.close();

		long room = dba.insertChatRoom("R1", "Hiking", "2", "G100", 0, 1, 0, 0, 0, 0);
		// The sender is Kim's local member id, found from uopk 501.
		dba.insertChatMessage(room, dba.getMemberID(501, null), "see you", null, 1, 1, 0, 1, 0, now,
				501, "01011112222", "Kim", 0, 0, 0, false, 0);
		c = dba.fetchChatMessage(room, 20, 0, false, true);	// ChatViewDBAdapter's page
		assertEquals(1, c.getCount());
		// In the page cursor, column 3 holds the message text and column 10 the sender's name.
		assertEquals("see you", c.getString(3));
		assertEquals("Kim", c.getString(10));
		c.close();
	}
}

/*
 * Checks two resource-driven outputs under Robolectric's application context: the member summary a
 * group builds from its counts, and the emoticon lookup by sticker code.
 */
package com.melrenia.nearbig;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.content.Context;

import com.melrenia.nearbig.chat.ChatTools;
import com.melrenia.nearbig.data.MoimInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The app's own resources: a group's member line formats its counts per status; the emoticon array names the stickers. */
@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {
	@Test
	public void memberLineFormatsTheCountsOfItsStatus() {
		Context ctx = RuntimeEnvironment.getApplication();
		// Both groups differ only in the fifth argument: with 1 the line gives both counts, 2
		// joined of 5; with 0 it gives only the total, 5.
		MoimInfo joined = new MoimInfo(1, "7", "Hikers", "", 1, 3, "Ann", "+8210", 5, 2, -1);
		assertEquals("Members: 2 joined of 5", joined.getMemberInfo(ctx));
		MoimInfo invited = new MoimInfo(1, "7", "Hikers", "", 0, 3, "Ann", "+8210", 5, 2, -1);
		assertEquals("Members: 5", invited.getMemberInfo(ctx));
	}

	@Test
	public void emoticonArrayGivesTheStickersTheirLocalNames() {
		ChatTools tools = ChatTools.getInstance(RuntimeEnvironment.getApplication());
		// Codes take the form backspace, parenthesis, buttery_, a name and a closing parenthesis;
		// the first entry of butteryNames must resolve as well, and an unknown name gives null.
		assertNotNull(tools.findEmoticon("\b(buttery_awkward)"));
		assertNotNull(tools.findEmoticon("\b(buttery_gasp)"));
		assertNotNull(tools.findEmoticon("\b(buttery_" + ChatTools.butteryNames[0] + ")"));
		assertNull(tools.findEmoticon("\b(buttery_nothing)"));
	}
}

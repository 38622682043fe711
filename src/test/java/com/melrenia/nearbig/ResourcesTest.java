package com.melrenia.nearbig;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.melrenia.nearbig.data.MoimInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The app's own resources, through R: a group's member line formats its counts per status. */
@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {
	@Test
	public void memberLineFormatsTheCountsOfItsStatus() {
		Context ctx = RuntimeEnvironment.getApplication();
		MoimInfo joined = new MoimInfo(1, "7", "Hikers", "", 1, 3, "Ann", "+8210", 5, 2, -1);
		assertEquals("Members: 2 joined of 5", joined.getMemberInfo(ctx));
		MoimInfo invited = new MoimInfo(1, "7", "Hikers", "", 0, 3, "Ann", "+8210", 5, 2, -1);
		assertEquals("Members: 5", invited.getMemberInfo(ctx));
	}
}

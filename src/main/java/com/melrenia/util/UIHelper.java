package com.melrenia.util;

import android.os.Process;

/**
 * Ends the app after the forced-upgrade dialog has sent the user to the store.
 */
public class UIHelper
{
	/**
	 * @param killSafely true to let pending work of this process finish its finalizers before the process ends
	 */
	public static void killApp(boolean killSafely)
	{
		if(killSafely)
			System.runFinalization();
		Process.killProcess(Process.myPid());
	}
}

/*
 * Runs logcat with time stamps as a child process and hands each output line to onNewline until
 * the stream ends or stopCatter sets the flag.
 */
package com.melrenia.util;

import java.io.BufferedReader;
import java.io.InputStreamReader;

/** Reads the app's logcat output line by line on its own thread until stopCatter(). */
public abstract class LogcatProcessor extends Thread {

	private volatile boolean stopped = false;
	private Process process;

	public abstract void onError(String msg, Throwable e);

	public abstract void onNewline(String line);

	@Override
	public void run() {
		try {
			process = Runtime.getRuntime().exec(new String[] { "logcat", "-v", "time" });
			BufferedReader r = new BufferedReader(new InputStreamReader(process.getInputStream()));
			String line;
			while (!stopped && (line = r.readLine()) != null) onNewline(line);
		} catch (Exception e) {
			// Destroying the process makes the read fail, so errors after a stop are not reported.
			if (!stopped) onError("logcat: " + e.getMessage(), e);
		} finally {
			stopCatter();
		}
	}

	public void stopCatter() {
		stopped = true;
		if (process != null) process.destroy();
	}
}

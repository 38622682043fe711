/*
 * Counts started activities through lifecycle callbacks registered on the application, so
 * isForeground is true while the count is above 0. Listeners hear the change from 0 to 1 as
 * foreground and from 1 to 0 as background. init must run before get, and calling init with
 * another application creates and registers a fresh instance.
 */
package com.melrenia.util;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.util.concurrent.CopyOnWriteArrayList;

/** Tells whether any activity of the app is started, and reports when that changes. */
public class Foreground implements Application.ActivityLifecycleCallbacks {

	public interface Listener {
		void onBecameForeground();

		void onBecameBackground();
	}

	private static Foreground instance;
	private Application application;
	private int started = 0;
	/**
	 * A copy-on-write list lets a listener be added while others are being notified.
	 */
	private final CopyOnWriteArrayList<Listener> listeners = new CopyOnWriteArrayList<Listener>();

	public static synchronized Foreground init(Application application) {
		if (instance == null || instance.application != application) {
			instance = new Foreground();
			instance.application = application;
			application.registerActivityLifecycleCallbacks(instance);
		}
		return instance;
	}

	public static Foreground get() {
		if (instance == null) throw new IllegalStateException("Foreground is not initialised");
		return instance;
	}

	public boolean isForeground() {
		return started > 0;
	}

	public void addListener(Listener l) {
		listeners.add(l);
	}

	@Override
	public void onActivityStarted(Activity activity) {
		if (started++ == 0) for (Listener l : listeners) l.onBecameForeground();
	}

	@Override
	public void onActivityStopped(Activity activity) {
		// The guard keeps the count from going below 0 on a stop without a matching start.
		if (started > 0 && --started == 0) for (Listener l : listeners) l.onBecameBackground();
	}

	@Override
	public void onActivityCreated(Activity activity, Bundle savedInstanceState) { }

	@Override
	public void onActivityResumed(Activity activity) { }

	@Override
	public void onActivityPaused(Activity activity) { }

	@Override
	public void onActivitySaveInstanceState(Activity activity, Bundle outState) { }

	@Override
	public void onActivityDestroyed(Activity activity) { }
}

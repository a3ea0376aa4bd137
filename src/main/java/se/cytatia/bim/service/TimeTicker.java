/*
 * Delivers a tick carrying the current device time to registered listeners once per second. A
 * single-thread scheduled executor starts when the first listener registers and is shut down when
 * the last one is removed. A later registration then starts a new executor.
 */
package se.cytatia.bim.service;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.TimerTask;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import se.cytatia.bim.constants.BimConstants;

public class TimeTicker {
	private ArrayList<OnTimerService> listeners;
	/**
	 * ANDing with false keeps tick logging off whatever ALLOW_DEBUG is set to.
	 */
	private static final boolean debugEnabled = BimConstants.ALLOW_DEBUG && false;
	ScheduledThreadPoolExecutor executor = null;
	private static String logTag = "TimeTicker";
	private static TimeTicker instance;

	static boolean isDebugEnabled() {
		return debugEnabled;
	}

	public static TimeTicker getInstance(Context context) {
		if (instance == null) {
			instance = new TimeTicker(context);
		}
		return instance;
	}

	private TimeTicker(Context context) {
		listeners = new ArrayList<OnTimerService>();
	}

	public synchronized void register(OnTimerService listener) {

		try {
			listeners.add(listener);
		} catch (ClassCastException e) {
			throw new ClassCastException(listener.toString() + " must implement tf");
		}

		if (executor == null) {

			executor = new ScheduledThreadPoolExecutor(1);

			// The first tick runs at once, then one follows every 1000 ms at a fixed rate.
			executor.scheduleAtFixedRate(new TickTask(), 0, 1000, TimeUnit.MILLISECONDS);
		}
	}

	public synchronized void remove(OnTimerService listener) {

		int indexOf = listeners.indexOf(listener);
		if (indexOf >= 0) {
			listeners.remove(indexOf);
		}
		// Shutting down on the last removal stops ticks, and nulling the field lets the next
		// register create a fresh executor.
		if (listeners != null && listeners.size() == 0) {

			if (executor != null) {
				executor.shutdown();
			}

			executor = null;

		}
	}

	class TickTask extends TimerTask {

		@Override
		public void run() {
			if (isDebugEnabled()) {
				Log.d(logTag, "tick for # listeners: " + listeners.size());
			}

			ArrayList<OnTimerService> snapshot;
			synchronized (TimeTicker.this) {
				// The copy is taken under the same lock as register and remove, so listener
				// changes during a tick don't disturb the loop. Callbacks then run outside the
				// lock on the executor thread.
				snapshot = new ArrayList<OnTimerService>(listeners);
			}
			for (int i = 0; i < snapshot.size(); i++) {
				snapshot.get(i).onSecondTick(System.currentTimeMillis());
			}
		}
	}
}

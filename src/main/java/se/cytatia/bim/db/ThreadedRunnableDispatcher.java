package se.cytatia.bim.db;

import android.util.Log;

/**
 * Each dispatch starts an independent thread, with no pooling or ordering.
 */
public class ThreadedRunnableDispatcher {
	// Runs each runnable on a new thread.
	public void dispatch(Runnable r) {
		new Thread(r).start();
		Log.i("TRACE", "dispatch");
	}
}

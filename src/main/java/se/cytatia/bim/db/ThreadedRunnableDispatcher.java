package se.cytatia.bim.db;

import android.util.Log;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs the dispatched jobs one after another on a background thread, in the order they were
 * dispatched, so a delete queued after an insert runs after it.
 */
public class ThreadedRunnableDispatcher {
	private final ExecutorService executor = Executors.newSingleThreadExecutor();

	// Queues the runnable behind the ones dispatched before it.
	public void dispatch(Runnable r) {
		executor.execute(r);
		Log.i("TRACE", "dispatch");
	}
}

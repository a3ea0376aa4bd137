/*
 * Listener for AnalyticsTracker that writes events and exceptions to logcat under the tag Bim,
 * only when both debug flags were true when the class loaded.
 */
package se.cytatia.bim.util;

import android.util.Log;

import se.cytatia.bim.constants.BimConstants;

/**
 * Output events and exceptions to logcat
 * Active in debug mode
 */
public class LogcatEventReporter implements AnalyticsTracker.EventListener {

	private static final boolean debugEnabled = BimConstants.ALLOW_DEBUG
			&& BimConstants.DEBUG_EVERYTHING;

	@Override
	public void onEvent(final String category, final String action, final String label, final long timestamp, final Long value) {
		if (debugEnabled) {
			// Null parts print as the text null.
			Log.d("Bim", "EVENT: " + category + " | " + action + " | " + label + " | " + value);
		}
	}

	@Override
	public void onException(final Exception ex) {
		if (debugEnabled) {
			Log.d("Bim", "EXCEPTION: " + ex.getMessage());
			ex.printStackTrace();
		}
	}
}

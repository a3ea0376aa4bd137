/*
 * Keeps the cached ticket patterns and decides which one is valid at the current server time,
 * passing the result to registered listeners. Each evaluation runs as updateTask on a Handler and
 * then reschedules itself for the end time of the chosen pattern. The next evaluation therefore
 * happens when that pattern expires. Selection walks the cache in its stored order, removes ended
 * patterns from both the list and storage, and makes the first still-valid one active. Adding
 * patterns clears the active one, so the next run selects again from the updated cache.
 */
package se.cytatia.bim.service;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import se.cytatia.bim.db.DatabaseAdapter;
import se.cytatia.bim.db.ThreadedRunnableDispatcher;
import se.cytatia.bim.db.TicketPatternStorage;
import se.cytatia.bim.domain.model.TicketPattern;
import se.cytatia.bim.timekeeping.TimeKeeper;

public class TemplateHandler {

	/**
	 * Listeners in registration order; notifyNoActiveTemplate reaches only the first one.
	 */
	private ArrayList<OnTemplateStateChange> listeners;
	private TemplateWeakHandler handler = null;
	private TicketPatternStorage patternStorage;
	private TicketPattern activeTemplate = null;
	private Context context;

	private static TemplateHandler instance;

	public static TemplateHandler getInstance(Context context) {
		if (instance == null) {
			instance = new TemplateHandler(context);
		}
		return instance;
	}

	public TemplateHandler(Context context) {
		this.context = context;
		listeners = new ArrayList<OnTemplateStateChange>();
		patternStorage = new TicketPatternStorage(
				DatabaseAdapter.getInstance(context),
				new ThreadedRunnableDispatcher());
	}

	public synchronized void addToTemplatesCache(
			ArrayList<TicketPattern> ticketPatterns) {

		// The active template is cleared even when the list is null, so the next update always
		// selects again.
		if (ticketPatterns != null) {
			patternStorage.addToCache(ticketPatterns);
		}
		setActiveTemplate(null);

	}

	public void flushTemplatesCache() {
		patternStorage.flushTemplatesCache();
	}

	private synchronized List<TicketPattern> getCachedTemplates() {
		return patternStorage.getTicketPatterns();
	}

	public long getTemplateValidEndUTCTime() {

		return patternStorage.getLastValidTemplateTime();

	}

	public TicketPattern getActiveTempate() {
		return activeTemplate;
	}

	private void setActiveTemplate(TicketPattern template) {
		this.activeTemplate = template;
	}

	/**
	 * Example at nowTime 150 with patterns ending at 100 and 200: the first is removed from
	 * storage and the list, and the second becomes active. A pattern ending exactly at nowTime
	 * still counts as valid here.
	 */
	private TicketPattern selectActiveTemplate(long nowTime) {

		List<TicketPattern> templateList = getCachedTemplates();
		int size = templateList.size();

		TicketPattern bestTemplate = null;

		if (size > 0) {

			for (Iterator<TicketPattern> iter = templateList.iterator(); iter
					.hasNext();) {
				bestTemplate = iter.next();
				long timeUntilInvalidTemplate = bestTemplate.getValidTime()
						.getEnd()
						- nowTime;

				if (timeUntilInvalidTemplate >= 0) {
					setActiveTemplate(bestTemplate);

					break;

				}

				patternStorage.removePattern(bestTemplate.get_Id());
				// Removing through the iterator lets the walk continue without a concurrent
				// modification error.
				iter.remove();

			}

		}

		return bestTemplate;
	}

	/**
	 * With no active template, one is selected first; if none results, only the null notification
	 * is sent and nothing is rescheduled. If the active one has ended, listeners are told only
	 * when a new selection yields a pattern. Otherwise listeners get the current pattern again,
	 * and the next run is set for its end. Example: time 1000 and end 5000 schedule the next run
	 * 4000 ms later.
	 */
	private void updateActiveTemplate(long activeServerZoneTime) {
		TicketPattern currentActiveTemplate = getActiveTempate();

		if (currentActiveTemplate == null) {
			currentActiveTemplate = selectActiveTemplate(activeServerZoneTime);
			if (currentActiveTemplate == null) {
				notifyNoActiveTemplate();
				return;
			}
		}

		final long endTimeStamp = currentActiveTemplate.getValidTime().getEnd();
		if (endTimeStamp <= activeServerZoneTime) {
			TicketPattern bestTemplate = selectActiveTemplate(activeServerZoneTime);
			if (bestTemplate != null) {
				for (int i = 0; i < listeners.size(); i++) {
					listeners.get(i).OnTemplateStateChanged(bestTemplate);
				}
				scheduleUpdate(activeServerZoneTime, bestTemplate.getValidTime()
						.getEnd());
			}
			return;
		}

		for (int i = 0; i < listeners.size(); i++) {
			listeners.get(i).OnTemplateStateChanged(currentActiveTemplate);
		}
		scheduleUpdate(activeServerZoneTime, endTimeStamp);

	}

	private final Runnable updateTask = new Runnable() {

		@Override
		public void run() {
			// Server UTC time from TimeKeeper is used rather than the device clock, so template
			// expiry follows server time.
			long activeServerTime = TimeKeeper.getInstance(context)
					.getCurrentServerUtcTime();
			updateActiveTemplate(activeServerTime);
		}
	};

	private void notifyNoActiveTemplate() {
		if (!listeners.isEmpty()) {
			listeners.get(0).OnTemplateStateChanged(null);
		}
	}

	/*
	 * A scheduler for the task which decides what template is active. The task
	 * will either run directly, if it is overdue or at a specified time. The
	 * method is idempotent and can safely be called several times.
	 */
	void scheduleUpdate(long nowTime, long scheduledTime) {
		// The Handler is created lazily with the default constructor, so it binds to the Looper of
		// the thread that makes the first scheduling call.
		if (handler == null) {
			handler = new TemplateWeakHandler(this);
		}
		handler.removeCallbacks(updateTask);
		// Example: now 1000 and scheduled 4000 post after 3000 ms, while a zero or negative delay
		// posts for immediate running.
		long delayMs = scheduledTime - nowTime;
		if (delayMs > 0) {
			handler.postDelayed(updateTask, delayMs);
		} else {
			handler.post(updateTask);
		}
	}

	public void registerForTemplateStatusChange(OnTemplateStateChange listener) {

		try {
			listeners.add(listener);
		} catch (ClassCastException e) {
			throw new ClassCastException(listener.toString()
					+ " must implement tf");
		}

		// Passing 0 for both times gives a zero delay, so each registration triggers an immediate
		// evaluation for the new listener.
		scheduleUpdate(0, 0);

	}

	public void removeForTemplateStatusChange(OnTemplateStateChange listener) {

		// Matching uses equals, and only the first occurrence is removed; a listener registered
		// twice stays registered once.
		int indexOf = listeners.indexOf(listener);
		if (indexOf >= 0) {
			listeners.remove(indexOf);
		}

	}

	static class TemplateWeakHandler extends Handler {
		private final WeakReference<TemplateHandler> owner;

		public TemplateWeakHandler(TemplateHandler owner) {
			this.owner = new WeakReference<TemplateHandler>(owner);
		}

		@Override
		public void handleMessage(Message msg) {
			TemplateHandler thandler = owner.get();

			super.handleMessage(msg);
		}
	}

}

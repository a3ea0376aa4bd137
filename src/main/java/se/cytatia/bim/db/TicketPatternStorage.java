/*
 * Keeps an in-memory, synchronized cache of ticket patterns in front of the database adapter and
 * passes each change on to the database through the dispatcher. The first read or write loads
 * every pattern from the adapter and sorts the list by id. After that, reads and writes use only
 * the list, and each database write runs later as a dispatched task. A ReentrantLock keeps the
 * cache load apart from those dispatched writes, while the object monitor guards the list itself.
 * Nothing in the class sets the cache back to invalid once it is loaded, so later reads never see
 * database changes made elsewhere.
 */
package se.cytatia.bim.db;

import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

import se.cytatia.bim.constants.BimConstants;
import se.cytatia.bim.domain.model.TicketPattern;

public class TicketPatternStorage {
    private static final boolean debug = BimConstants.DEBUG_EVERYTHING;

    private List<TicketPattern> patterns;
    /**
     * Starts true so the first access loads from the database. Every path that uses the list
     * checks it first, and the class only ever sets it to false.
     */
    private boolean cacheInvalid = true;

    private DatabaseAdapter database;
    private ThreadedRunnableDispatcher dispatcher;

    /**
     * Orders patterns by ascending id using explicit comparisons rather than subtraction, so large
     * long ids cannot overflow an int result; ids 5 and 9 give -1.
     */
    private static final Comparator<TicketPattern> ID_COMPARATOR = new Comparator<TicketPattern>() {

        @Override
        public int compare(TicketPattern lhs, TicketPattern rhs) {
            return compareById(lhs, rhs);
        }

        int compareById(TicketPattern lhs, TicketPattern rhs) {
            long leftId = lhs.get_Id();
            long rightId = rhs.get_Id();

            if (leftId < rightId) {
                return -1;
            }

            if (leftId > rightId) {
                return 1;
            }

            return 0;

        }
    };


    public TicketPatternStorage(DatabaseAdapter database,
                                ThreadedRunnableDispatcher dispatcher) {

        this.database = database;
        this.dispatcher = dispatcher;
    }

    public synchronized List<TicketPattern> getTicketPatterns() {

        if (cacheInvalid) {
            refreshCache();
        }

        // Hands out a copy so callers can change their list without altering the cache; the
        // pattern objects themselves are shared.
        return new ArrayList<>(patterns);
    }


    /**
     * Adds patterns to the in-memory list only, with no database write, unlike addPatterns.
     */
    public synchronized void addToCache(List<TicketPattern> ticketPatterns) {

        if (cacheInvalid) {
            refreshCache();
        }
        patterns.addAll(ticketPatterns);
    }


    public synchronized void addPatterns(final List<TicketPattern> ticketPatterns) {

        if (cacheInvalid) {
            refreshCache();
        }

        // The cache changes at once while the insert runs later, so the two differ until the
        // dispatched task finishes.
        patterns.addAll(ticketPatterns);

        dispatcher.dispatch(new Runnable() {
            @Override
            public void run() {
            // Takes the same lock as refreshCache so an insert cannot interleave with a cache
            // load.
            lock.lock();
            try {
                database.bulkInsertTicketTemplate(ticketPatterns);
            } finally {
                lock.unlock();
            }
            }
        });
    }

    /**
     * Empties only the memory cache and marks it valid, so later reads return an empty list
     * without reloading while the database rows stay.
     */
    public synchronized void flushTemplatesCache(){
        if (patterns != null){
            patterns.clear();
        } else {
            patterns = new ArrayList<>();
        }
        cacheInvalid = false;
    }


    public synchronized void clearPatterns() {
        if (patterns != null){
            patterns.clear();
        } else {
            patterns = new ArrayList<>();
        }
        // Marked valid after clearing so the next read does not reload rows that the dispatched
        // delete has not yet removed.
        cacheInvalid = false;
        dispatcher.dispatch(new Runnable() {
            @Override
            public void run() {
                lock.lock();
                try {
                    database.deleteAllRowsTicketTemplateTable();
                } catch (Throwable throwable) {
                    if (isDebug()) {
                        Log.i("spxx", "Catch: " + throwable.getMessage());
                    }
                } finally {
                    lock.unlock();
                }
            }
        });
    }



    public synchronized void removePattern(final long rowId) {
        if (cacheInvalid) {
            refreshCache();
        }

        // Removes only the first pattern with this id, and the break stops the loop before indices
        // shift. If nothing matches, the database delete is still dispatched.
        for (int i = 0; i < patterns.size(); i++) {
            if (patterns.get(i).get_Id() == rowId) {
                patterns.remove(i);
                break;
            }
        }

        dispatcher.dispatch(new Runnable() {
            @Override
            public void run() {
                lock.lock();
                try {
                    database.deleteTemplate(rowId);

                } finally {
                    lock.unlock();
                }
            }
        });

    }


    public synchronized long getLastValidTemplateTime() {
        if (cacheInvalid) {
            refreshCache();
        }

        if (patterns != null && patterns.size() > 0) {
            // Uses the last element in list order: the highest id right after a load, or the last
            // one appended since. Returns 0 when the list is empty.
            return patterns.get(patterns.size() - 1).getValidTime().getEnd();
        }

        return 0;
    }

    private void refreshCache() {
        if (debug){
            Log.d("TicketPatternStorage", "Updating pattern cache");
        }
        lock.lock();
        try {
            // Replaces the whole list, discarding anything that was put in memory before the load.
            patterns = database.getTicketPatterns();

            Collections.sort(patterns, ID_COMPARATOR);

            cacheInvalid = false;
        } finally {
            lock.unlock();
        }

    }
    /**
     * Declared after its first use in the source, but field initializers run when the object is
     * built, before any method can use it.
     */
    private ReentrantLock lock = new ReentrantLock();

    static boolean isDebug() {
        return debug;
    }

}

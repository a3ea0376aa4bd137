package se.cytatia.bim.timekeeping;

/**
 * Lets ClockSyncScheduler ask for a later sync attempt without knowing how the delay is kept.
 */
public interface ClockSyncRequestDelayer {

    /**
     * Triggers the sync with the given request id once delayMs has passed.
     */
    void doSyncAfterDelay(int requestId, long delayMs);

    /**
     * Drops the sync attempts that are still waiting.
     */
    void cancelFutureRequests();
}

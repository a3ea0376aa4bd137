// Stand-in for Firebase JobDispatcher's com.firebase.jobdispatcher.Trigger.
package com.firebase.jobdispatcher;

public final class Trigger {

    /** Run between windowStart and windowEnd seconds from now. */
    public static JobTrigger executionWindow(int windowStart, int windowEnd) {
        return new JobTrigger(windowStart, windowEnd);
    }
}

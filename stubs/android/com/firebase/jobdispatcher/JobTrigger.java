// Stand-in for Firebase JobDispatcher's com.firebase.jobdispatcher.JobTrigger: an execution
// window in seconds from scheduling.
package com.firebase.jobdispatcher;

public final class JobTrigger {

    private final int windowStart;
    private final int windowEnd;

    JobTrigger(int windowStart, int windowEnd) {
        this.windowStart = windowStart;
        this.windowEnd = windowEnd;
    }

    public int getWindowStart() {
        return windowStart;
    }
}

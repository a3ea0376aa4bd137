// Stand-in for Firebase JobDispatcher's com.firebase.jobdispatcher.Driver: what schedules jobs.
package com.firebase.jobdispatcher;

public interface Driver {

    /** @return FirebaseJobDispatcher.SCHEDULE_RESULT_SUCCESS, or another result on failure. */
    int schedule(Job job);
}

// Stand-in for Firebase JobDispatcher's com.firebase.jobdispatcher.JobService: a Service that
// GooglePlayDriver runs jobs on.
package com.firebase.jobdispatcher;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public abstract class JobService extends Service {

    /** Set by GooglePlayDriver while the job runs. */
    boolean running;

    /** @return true if work goes on after returning, false if the job is done. */
    public abstract boolean onStartJob(JobParameters job);

    /** @return true if the job should be retried. */
    public abstract boolean onStopJob(JobParameters job);

    /** Ends the running job with the service's onDestroy; for a job already ended it does nothing. */
    public final void jobFinished(JobParameters job, boolean needsReschedule) {
        if (running) {
            running = false;
            onDestroy();
        }
    }

    /** Jobs are handed over by GooglePlayDriver, not through binding. */
    @Override
    public final IBinder onBind(Intent intent) {
        return null;
    }
}

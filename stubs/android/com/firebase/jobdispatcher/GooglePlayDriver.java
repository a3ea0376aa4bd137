// Stand-in for Firebase JobDispatcher's com.firebase.jobdispatcher.GooglePlayDriver: instead of
// Google Play services, the job's JobService is created in this process (as the manifest would
// declare it) and, on the main looper once the trigger's window opens, attached, created and
// given onStartJob with the job's extras. A job reported done (onStartJob returning false, or
// jobFinished later) ends with the service's onDestroy.
package com.firebase.jobdispatcher;

import android.app.ActivityThread;
import android.app.Application;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public final class GooglePlayDriver implements Driver {

    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());

    public GooglePlayDriver(Context context) {
        this.context = context.getApplicationContext();
    }

    @Override
    public int schedule(final Job job) {
        final JobService service;
        try {
            service = job.getService().getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            return FirebaseJobDispatcher.SCHEDULE_RESULT_BAD_SERVICE;
        }
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Application application = context instanceof Application ? (Application) context : null;
                service.attach(context, (ActivityThread) null, job.getService().getName(), null, application, null);
                service.onCreate();
                service.running = true;
                if (!service.onStartJob(job)) {
                    service.jobFinished(job, false);
                }
            }
        }, job.getTrigger().getWindowStart() * 1000L);
        return FirebaseJobDispatcher.SCHEDULE_RESULT_SUCCESS;
    }
}

// Stand-in for Firebase JobDispatcher's com.firebase.jobdispatcher.JobParameters: what
// JobService.onStartJob receives about the job.
package com.firebase.jobdispatcher;

import android.os.Bundle;

public interface JobParameters {

    Bundle getExtras();
}

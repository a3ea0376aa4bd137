/*
 * Checks that registering a phone leads to a push token being stored on the phone and sent to the
 * back end. After registration the test looks up the job pending under id 1001 and confirms it
 * targets PushRegistrationIntentService. Robolectric does not run that job, so the test runs the
 * service's work itself. It then compares the token saved in preferences with the one the back end
 * recorded for the number, and checks the registered-for-push flag.
 */
package com.quarozo.Karlstadsbuss.pushservice;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;

import com.quarozo.Karlstadsbuss.Registration;
import com.quarozo.Karlstadsbuss.Screens;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import se.cytatia.bim.util.PrefUtil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** B14 push token: fetched by the job MainActivity enqueues, stored, and sent (rp01) for the registered phone. */
@RunWith(RobolectricTestRunner.class)
public class PushRegistrationTest {

    @Before
    public void backEnd() throws Exception {
        Screens.freshStart();
    }

    @Test
    public void theRegisteredPhoneSendsItsPushTokenToTheServer() throws Exception {
        Registration.register(3, "0704000001");
        Context context = RuntimeEnvironment.getApplication();
        // 1001 is the job id registration is expected to use; if no job with it is pending, job is
        // null and the next line fails with a NullPointerException.
        JobInfo job = context.getSystemService(JobScheduler.class).getPendingJob(1001);
        assertEquals(PushRegistrationIntentService.class.getName(), job.getService().getClassName());

        // Robolectric's JobScheduler only records the job: run its work as the system would.
        PushRegistrationIntentService service = Robolectric.buildService(PushRegistrationIntentService.class).create().get();
        service.onHandleWork(new Intent(context, PushRegistrationIntentService.class));
        // Gives the token request and its send to the back end time to finish before preferences
        // and the back end are read.
        Screens.settle(1500);

        String token = PrefUtil.getPushRegistrationToken(context);
        assertFalse(token.isEmpty());
        // Equal tokens show that the value stored locally is the one the back end received for
        // this number.
        assertEquals(token, Screens.backEnd().pushToken("0704000001"));
        assertTrue(PrefUtil.hasRegisteredForPush(context));
    }
}

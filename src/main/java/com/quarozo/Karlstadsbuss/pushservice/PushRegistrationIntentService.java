/*
 * Runs on the JobIntentService worker for each enqueued intent: it fetches an instance ID token
 * for the app's package, stores it in the prefs, and hands it to the server with the registered
 * phone number when the app is registered and no send has yet succeeded.
 */
package com.quarozo.Karlstadsbuss.pushservice;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.v4.app.JobIntentService;
import android.util.Log;

import com.google.android.gms.iid.InstanceID;
import com.quarozo.Karlstadsbuss.R;

import java.io.IOException;

import se.cytatia.bim.RegisterActivity;
import se.cytatia.bim.http.SHError;
import se.cytatia.bim.http.model.control.OnHttpModelControlListener;
import se.cytatia.bim.http.model.control.ServerCommunicator;
import se.cytatia.bim.util.PrefUtil;

/**
 * Fetches the push token, stores it, and sends it to the server once the phone is registered.
 */
public class PushRegistrationIntentService extends JobIntentService {

    private static final String TAG = "PushRegistration";
    private static final int JOB_ID = 1001;

    /**
     * Every caller enqueues under the same JOB_ID, so all work for this service shares one job
     * queue.
     */
    public static void enqueueWork(Context context, Intent work) {
        enqueueWork(context, PushRegistrationIntentService.class, JOB_ID, work);
    }

    @Override
    protected void onHandleWork(@NonNull Intent intent) {
        final Context context = getApplicationContext();
        try {
            String token = InstanceID.getInstance(context).getToken(getPackageName(), "GCM");
            // Stored before the send and even when no send follows, so the token is already saved
            // if registration happens later.
            PrefUtil.setPushRegistrationToken(context, token);

            // Sent as RegisterFragment does: only for a registered phone, and only once.
            if (RegisterActivity.isAppRegistered(context) && !PrefUtil.hasRegisteredForPush(context)) {
                ServerCommunicator.getInstance().registerPushToken(token, PrefUtil.getRegistredPhoneNumber(context),
                        new OnHttpModelControlListener() {
                            @Override
                            public void onData(Object data, Object extra) {
                                // The flag is set only on success, so after an error the next run
                                // sends again.
                                PrefUtil.setHasRegisteredForPush(context);
                            }

                            @Override
                            public void onError(SHError error) {
                                Log.w(TAG, "Push token not registered: " + error.getLabel());
                            }

                            @Override
                            public void onCancel() {
                            }
                        }, context.getResources().openRawResource(R.raw.keystore));
            }
        } catch (IOException e) {
            // A failed token fetch stores nothing and sends nothing.
            Log.w(TAG, "No push token", e);
        }
    }
}

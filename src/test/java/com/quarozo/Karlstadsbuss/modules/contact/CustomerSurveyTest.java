package com.quarozo.Karlstadsbuss.modules.contact;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContextWrapper;
import android.content.Intent;
import android.preference.PreferenceManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import com.quarozo.Karlstadsbuss.MainActivity;
import com.quarozo.Karlstadsbuss.R;
import com.quarozo.Karlstadsbuss.Screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** S6: from 21 days after the first start the survey service is asked; an active survey is offered. */
@RunWith(RobolectricTestRunner.class)
public class CustomerSurveyTest {

    private static final long DAY = 24 * 60 * 60 * 1000L;

    @Before
    public void surveyServiceThroughTheStandIn() throws Exception {
        Screens.freshStart();
        // The survey service's fixed address is reached through the stand-in, as through a proxy.
        System.setProperty("http.proxyHost", "localhost");
        System.setProperty("http.proxyPort", String.valueOf(Screens.backEnd().port()));
    }

    @After
    public void noProxy() {
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }

    /** Starts the app first installed daysAgo days ago; waits (in real time: the survey's timer) for a dialog. */
    private static void startDaysAfterInstall(int daysAgo, long waitMillis) {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putLong("firstApplicationStartDate", System.currentTimeMillis() - daysAgo * DAY).apply();
        Robolectric.buildActivity(MainActivity.class).setup();
        long end = System.currentTimeMillis() + waitMillis;
        while (ShadowAlertDialog.getLatestAlertDialog() == null && System.currentTimeMillis() < end) {
            Screens.settle(200);
        }
    }

    @Test
    public void after21DaysTheActiveSurveyIsOfferedAndOpened() throws Exception {
        startDaysAfterInstall(22, 30000);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The survey timers of earlier tests' activities keep running, so the dialog may be one
        // of theirs: read it in its own activity's language, and what that activity started.
        Activity owner = (Activity) ((ContextWrapper) dialog.getContext()).getBaseContext();
        assertEquals(owner.getString(R.string.survey_title), shadowOf(dialog).getTitle().toString());
        Object started = Shadow.extract(ReflectionHelpers.getField(owner, "mInstrumentation"));
        ReflectionHelpers.callInstanceMethod(started, "clearNextStartedActivities");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Screens.settle(100);
        Intent survey = ReflectionHelpers.callInstanceMethod(started, "getNextStartedActivity");
        assertEquals(Intent.ACTION_VIEW, survey.getAction());
        assertEquals(Screens.backEnd().baseUrl() + "survey-page", survey.getDataString());
    }

    @Test
    public void before21DaysNothingIsAsked() {
        // The survey's first check runs 4 s after the start.
        startDaysAfterInstall(20, 6000);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertFalse(CustomerSurvey.alreadyShowedQuestion);
    }
}

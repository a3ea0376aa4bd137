/*
 * Opens MainActivity directly on menu id 7, the contact list, and taps its four rows in turn,
 * checking each intent it starts. Rows 0 and 1 dial numbers taken from string resources. Row 2
 * opens the same page in the browser or in the app, depending on whether the app's package is
 * installed. Row 3 starts a chooser that wraps a mail intent. Each intent is taken off the
 * started-activity queue right after its tap, so every check reads its own tap's intent.
 */
package com.quarozo.Karlstadsbuss.modules.contact;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import com.quarozo.Karlstadsbuss.MainActivity;
import com.quarozo.Karlstadsbuss.R;
import com.quarozo.Karlstadsbuss.Screens;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** S5: each contact row hands over to its app: the dialer, Facebook (or the browser), mail. */
@RunWith(RobolectricTestRunner.class)
public class ContactTest {

    @Before
    public void backEnd() throws Exception {
        Screens.freshStart();
    }

    @Test
    public void contactRowsStartTheirApps() {
        Intent contact = new Intent(Intent.ACTION_MAIN).putExtra(MainActivity.SHOW_VIEW_ACTION, 7);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, contact).setup().get();
        Screens.settle(2000);
        // Drops what the start itself launched, so the first intent read is the dial for row 0.
        shadowOf(activity).clearNextStartedActivities();
        ListView list = activity.findViewById(android.R.id.list);

        Screens.tapRow(list, 0);
        Intent dial = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        // The expected number is trimmed, so spaces around it in the resource do not reach the
        // tel: URI.
        assertEquals("tel:" + activity.getString(R.string.contact_customer_support_phone).trim(), dial.getDataString());
        Screens.tapRow(list, 1);
        assertEquals("tel:" + activity.getString(R.string.contact_trafic_control_phone).trim(),
                shadowOf(activity).getNextStartedActivity().getDataString());

        // Without the Facebook app the page opens in the browser; with it, in the app.
        Screens.tapRow(list, 2);
        assertEquals("https://touch.facebook.com/examplebuscompany", shadowOf(activity).getNextStartedActivity().getDataString());
        // Registering a package with this name in the shadow package manager makes the second tap
        // of row 2 take the app path.
        PackageInfo facebook = new PackageInfo();
        facebook.packageName = "com.facebook.katana";
        shadowOf(activity.getPackageManager()).installPackage(facebook);
        Screens.tapRow(list, 2);
        Intent page = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertEquals("fb://page/000000000000000", page.getDataString());

        Screens.tapRow(list, 3);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The mail intent is carried inside the chooser as EXTRA_INTENT, not started on its own.
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:" + activity.getString(R.string.contact_user_feedback_email), mail.getDataString());
    }
}

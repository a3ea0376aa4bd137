/*
 * Opens MainActivity on the timetables start view under Robolectric and checks the two tabs of
 * PDFs and what happens when a row is tapped. timetables() builds and settles the activity, tab()
 * reaches a page's ListView through the ViewPager's FragmentPagerAdapter, and ticked() tells
 * whether a row shows the downloaded icon. The tests cover the listed titles and validity dates,
 * downloading, storing and serving a PDF, opening it again offline from the stored copy, and the
 * message for a PDF the server lacks.
 */
package com.quarozo.Karlstadsbuss.modules.timetables;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.quarozo.Karlstadsbuss.MainActivity;
import com.quarozo.Karlstadsbuss.R;
import com.quarozo.Karlstadsbuss.Screens;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.time.LocalDate;
import java.util.Arrays;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** L9 and L10: the timetables and line maps from the server, and opening their PDFs. */
@RunWith(RobolectricTestRunner.class)
public class TimetablesTest {

    @Before
    public void backEnd() throws Exception {
        Screens.freshStart();
    }

    private MainActivity timetables() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class,
                new Intent().putExtra(MainActivity.SHOW_VIEW_ACTION, 5)).setup().get();
        Screens.settle(3000);
        return activity;
    }

    private static ListView tab(MainActivity activity, int page) {
        ViewPager pager = activity.findViewById(R.id.pager);
        // The page fragment comes from the adapter's getItem and the list is read from its view,
        // so a fragment without a created view gives a NullPointerException.
        return ((FragmentPagerAdapter) pager.getAdapter()).getItem(page).getView().findViewById(android.R.id.list);
    }

    private static boolean ticked(ListView list, int position) {
        // getChildAt counts visible children, so the position matches the adapter position only
        // while the list is scrolled to its top.
        return list.getChildAt(position).findViewById(R.id.row_pdf_downloaded_icon).getVisibility() == View.VISIBLE;
    }

    @Test
    public void listsTimetablesAndLineMapsInTheirTabs() throws Exception {
        MainActivity activity = timetables();
        // The tab strip's first child holds one view per tab, and their texts must be exactly the
        // two tab names.
        ViewGroup tabs = (ViewGroup) ((ViewGroup) activity.findViewById(R.id.indicator_tabs)).getChildAt(0);
        assertEquals(Arrays.asList("Timetables", "Line maps"), Screens.texts(tabs));

        // Validity dates are relative to today, so the expected text is built the same way, with
        // LocalDate's ISO form and two spaces around the dash; rows alternate title and validity.
        String valid = "Valid " + LocalDate.now().minusDays(30) + "  -  " + LocalDate.now().plusDays(150);
        assertEquals(Arrays.asList("Linje 1 Sundsta - Herrhagen", valid, "Linje 2 Tingvalla - Haga", valid,
                "Linje 4 Våxnäs - Haga", valid), Screens.texts(tab(activity, 0)));
        // Nothing has been downloaded on a fresh start, so the first row has no tick.
        assertTrue(!ticked(tab(activity, 0), 0));

        // Clicking the second tab must move the pager to page 1.
        tabs.getChildAt(1).performClick();
        Screens.settle(1000);
        assertEquals(1, ((ViewPager) activity.findViewById(R.id.pager)).getCurrentItem());
        assertEquals(Arrays.asList("Linjekarta stadstrafik", "Valid " + LocalDate.now().minusDays(30) + "  -  "
                + LocalDate.now().plusDays(365)), Screens.texts(tab(activity, 1)));
    }

    @Test
    public void aTapDownloadsThePdfAndOpensItOfflineFromTheStoredCopy() throws Exception {
        MainActivity activity = timetables();
        Screens.tapRow(tab(activity, 0), 0);
        Screens.settle(3000);

        // The download must be stored in the app's files directory under this name and begin with
        // the bytes %PDF; ISO-8859-1 maps each byte to one character.
        File stored = new File(activity.getFilesDir(), "kbpdf601.pdf");
        byte[] pdf = Files.readAllBytes(stored.toPath());
        assertEquals("%PDF", new String(pdf, 0, 4, "ISO-8859-1"));
        // The tap must then open the file through a content URI with ACTION_VIEW and type
        // application/pdf, and the provider must serve the same bytes as the stored file.
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.parse("content://se.cytatia.kbcore/kbpdf601.pdf"), view.getData());
        assertEquals("application/pdf", view.getType());
        // Read, not closed: closing a descriptor needs java.io opened to Robolectric.
        InputStream served = activity.getContentResolver().openInputStream(view.getData());
        assertArrayEquals(pdf, served.readAllBytes());
        // Once downloaded, the first row shows the tick.
        assertTrue(ticked(tab(activity, 0), 0));

        // Offline the stored copy opens.
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        // With no network, tapping the row must start a view intent for the same content URI as
        // before.
        Screens.tapRow(tab(activity, 0), 0);
        Screens.settle(500);
        assertEquals(view.getData(), shadowOf(activity).getNextStartedActivity().getData());
    }

    @Test
    public void aPdfMissingOnTheServerGivesTheAppsMessage() throws Exception {
        MainActivity activity = timetables();
        // Row 2, the third timetable, has no PDF on the server: a toast must give the app's
        // message and no viewer may start.
        Screens.tapRow(tab(activity, 0), 2);
        Screens.settle(3000);
        assertEquals("This timetable is not available right now.", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}

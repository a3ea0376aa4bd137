/*
 * Robolectric tests of MainActivity's shell: which screen a restart opens on, what each of the ten
 * drawer rows shows or starts, how Back moves from the open drawer through pushed screens to
 * finishing, and when the buy button is enabled and what it starts. Every test begins from
 * Screens.freshStart and builds the activity through start(). The shown screen is identified by
 * the fragment tagged "AddedFromMenu". Started activities are taken one at a time from the
 * shadow's queue, so each assertion sees only the intent its own tap caused. Drawer rows are
 * always reached by opening the drawer with the navigation icon first.
 */
package com.quarozo.Karlstadsbuss;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.view.Window;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import com.quarozo.Karlstadsbuss.modules.contact.ContactListFragment;
import com.quarozo.Karlstadsbuss.modules.favorites.FavoritesListFragment;
import com.quarozo.Karlstadsbuss.modules.live.list.StartLiveListsFragment;
import com.quarozo.Karlstadsbuss.modules.live.map.LiveMapFragment;
import com.quarozo.Karlstadsbuss.modules.settings.SettingsListFragment;
import com.quarozo.Karlstadsbuss.modules.timetables.fragments.PDFParentPagerFragment;
import com.quarozo.Karlstadsbuss.modules.trafficinfo.TrafficInfoPagerFragment;
import com.quarozo.Karlstadsbuss.modules.travelplanner.fragments.SearchMainJourneyFragment;

import se.cytatia.bim.RegisterActivity;
import se.cytatia.bim.TicketPurchaseActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** S1 to S3: the stored start view, the drawer entries, Back, and the orange buy button. */
@RunWith(RobolectricTestRunner.class)
public class ShellTest {

    /**
     * Runs before each test, so a start view stored by one test does not decide what the next test
     * opens on; the Back test counts on the live map being the start view.
     */
    @Before
    public void backEnd() throws Exception {
        Screens.freshStart();
    }

    /**
     * Runs the full create-start-resume setup and then empties the started-activity queue, so a
     * test's first getNextStartedActivity returns what its own tap started; without this the
     * fragment rows in the drawer test would find the permission request instead of null.
     */
    private static ActivityController<MainActivity> start() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        Screens.settle(2000);
        // The first start in a process asks for the location permission.
        shadowOf(controller.get()).clearNextStartedActivities();
        return controller;
    }

    /**
     * Returns null when no fragment carries the tag, so the instanceof assertions fail instead of
     * throwing.
     */
    private static Fragment shown(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentByTag("AddedFromMenu");
    }

    private static boolean drawerOpen(MainActivity activity) {
        return ((DrawerLayout) activity.findViewById(R.id.drawer_layout)).isDrawerOpen(GravityCompat.START);
    }

    /**
     * Position is the row index in the drawer list, 0 to 9, in the order of the screens array
     * below; there is a wait after opening and after tapping so the drawer has finished moving
     * before the next check.
     */
    static void tapDrawerEntry(MainActivity activity, int position) {
        Screens.tapNavigationIcon(activity);
        Screens.settle(1000);
        Screens.tapRow((ListView) activity.findViewById(R.id.left_drawer), position);
        Screens.settle(1000);
    }

    @Test
    public void lastOpenedViewIsTheNextStartView() {
        // Row 1 is the journey planner; the first activity is destroyed before the second start so
        // that the second start behaves like a returning user's start.
        ActivityController<MainActivity> first = start();
        tapDrawerEntry(first.get(), 1);
        first.pause().stop().destroy();

        MainActivity again = start().get();
        assertTrue(shown(again) instanceof SearchMainJourneyFragment);
        assertFalse(drawerOpen(again));
    }

    @Test
    public void eachDrawerEntryOpensItsScreenOrRegistrationFirst() {
        MainActivity activity = start().get();
        // Indexed by drawer position; null at positions 3, 4 and 5 means that row starts the
        // registration screen instead of showing a fragment.
        Class<?>[] screens = {LiveMapFragment.class, SearchMainJourneyFragment.class, FavoritesListFragment.class,
                null, null, null, TrafficInfoPagerFragment.class, PDFParentPagerFragment.class,
                SettingsListFragment.class, ContactListFragment.class};
        // Holds only six entries; it is read only where screens is null (positions 3 to 5), so
        // positions 6 to 9 never index past its end.
        String[] actions = {null, null, null, "se.cytatia.bim.ticketpurchase.START", "se.cytatia.bim.ticketpurchase.START",
                "se.cytatia.bim.ticketarchive.START"};
        for (int position = 0; position < 10; position++) {
            tapDrawerEntry(activity, position);
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (screens[position] != null) {
                assertTrue(screens[position].isInstance(shown(activity)));
                assertEquals(null, next);
            } else {
                assertEquals(RegisterActivity.class.getName(), next.getComponent().getClassName());
                assertEquals(actions[position], next.getAction());
            }
            // Holds for both kinds of row: the drawer closes whether a fragment is shown or
            // another activity is started.
            assertFalse(drawerOpen(activity));
        }
        // Period tickets ask for registration on behalf of the period ticket purchase (id 9).
        tapDrawerEntry(activity, 4);
        // The default -1 makes a missing extra fail the check instead of matching.
        assertEquals(9, shadowOf(activity).getNextStartedActivity().getIntExtra("viewId", -1));
    }

    @Test
    public void backClosesTheDrawerPopsScreensAndReturnsToTheStartView() {
        MainActivity activity = start().get();
        Screens.tapNavigationIcon(activity);
        Screens.settle(1000);
        // With the drawer open, Back only closes it; the live map stays shown and nothing is
        // popped.
        activity.onBackPressed();
        Screens.settle(1000);
        assertFalse(drawerOpen(activity));

        // Settings is never stored as the start view: Back returns to the live map.
        tapDrawerEntry(activity, 8);
        activity.onBackPressed();
        Screens.settle(1000);
        // Checked by tag: Back from a drawer screen that is not the start view replaces it with
        // the start view instead of finishing.
        assertTrue(shown(activity) instanceof LiveMapFragment);

        // The live map's list button pushes the live lists; Back pops them.
        activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, shadowOf(activity).getOptionsMenu().findItem(R.id.action_live_list));
        Screens.settle(1000);
        // Read from the content frame rather than by tag, because the live lists are pushed over
        // the map, not chosen from the drawer.
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof StartLiveListsFragment);
        activity.onBackPressed();
        Screens.settle(1000);
        // Back popped the live lists; with the stack empty the activity is still running at its
        // start view.
        assertEquals(0, activity.getSupportFragmentManager().getBackStackEntryCount());
        assertFalse(activity.isFinishing());

        // Only at the start view with an empty back stack does Back finish the activity.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    /** The registration screen sets the shared logo to its back arrow; the favourites' menu icon still opens the drawer. */
    @Test
    public void theMenuIconOpensTheDrawerAfterBackFromTheRegistrationScreen() {
        ActivityController<MainActivity> controller = start();
        MainActivity activity = controller.get();
        // Favourites (row 2) is shown first, then row 3 starts the registration screen with its
        // intent queued on the main activity.
        tapDrawerEntry(activity, 2);
        tapDrawerEntry(activity, 3);
        // Pausing and stopping the main activity here, and building the registration screen from
        // the exact queued intent, mirrors leaving for a second activity.
        controller.pause().stop();
        ActivityController<RegisterActivity> registration = Robolectric.buildActivity(RegisterActivity.class,
                shadowOf(activity).getNextStartedActivity()).setup();
        Screens.settle(2000);
        Screens.tapNavigationIcon(registration.get());
        Screens.settle(1000);
        // The registration screen's navigation icon acts as Back and finishes it.
        assertTrue(registration.get().isFinishing());
        // The calls follow the order Android uses when returning: the finishing activity pauses,
        // the previous one restarts and resumes, and only then does the finished one stop and get
        // destroyed.
        registration.pause();
        controller.restart().start().resume();
        registration.stop().destroy();

        Screens.tapNavigationIcon(activity);
        Screens.settle(1000);
        assertTrue(drawerOpen(activity));
        // Not finishing shows the tap opened the drawer and was not handled as Back.
        assertFalse(activity.isFinishing());
    }

    @Test
    public void orangeButtonStartsThePurchaseOrRegistrationFirst() throws Exception {
        ActivityController<MainActivity> controller = start();
        MainActivity activity = controller.get();
        View button = activity.findViewById(R.id.buy_ticket_in_list_button);
        button.performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(RegisterActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("se.cytatia.bim.ticketpurchase.START", next.getAction());
        // Without a registration the button asks the registration screen to continue to the
        // purchase, with viewId 3 naming the purchase as the view to reach.
        assertEquals(3, next.getIntExtra("viewId", -1));
        // The button stays disabled after a click until the activity resumes, so a second tap
        // cannot start a second screen.
        assertFalse(button.isEnabled());
        controller.pause().resume();
        assertTrue(button.isEnabled());

        Registration.register(3, "0706000002");
        // After registering, a fresh start skips the registration screen and the button starts the
        // purchase directly.
        activity = start().get();
        activity.findViewById(R.id.buy_ticket_in_list_button).performClick();
        assertEquals(TicketPurchaseActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}

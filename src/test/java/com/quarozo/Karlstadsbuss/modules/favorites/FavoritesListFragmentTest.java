/*
 * Tests the favourites list. Favourites are first saved through the static PointHistory calls that
 * other screens use, and MainActivity is then opened on menu id 2. Row texts are read with their
 * section headers (Stops, Places, Journeys), so both grouping and order are checked. Tapping rows
 * opens a stop's departures or the planner. Edit mode removes a row after a confirmation and
 * reorders rows by a simulated drag, and the new order survives leaving the screen and coming
 * back.
 */
package com.quarozo.Karlstadsbuss.modules.favorites;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.google.android.gms.maps.model.LatLng;
import com.quarozo.Karlstadsbuss.MainActivity;
import com.quarozo.Karlstadsbuss.R;
import com.quarozo.Karlstadsbuss.Screens;
import com.quarozo.Karlstadsbuss.core.allpoints.FavoriteJourney;
import com.quarozo.Karlstadsbuss.core.allpoints.Point;
import com.quarozo.Karlstadsbuss.core.allpoints.PointHistory;
import com.quarozo.Karlstadsbuss.modules.live.list.DeparturesListFragment;
import com.quarozo.Karlstadsbuss.modules.travelplanner.fragments.SearchMainJourneyFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** L7: favourites saved from the other screens, opened, reordered and removed. */
@RunWith(RobolectricTestRunner.class)
public class FavoritesListFragmentTest {

    /**
     * Two bus stops and one point of interest: the type decides whether a point is listed under
     * Stops or under Places.
     */
    private final Point torget = new Point(1001, Point.BUSSTOP, "Stora torget", new LatLng(59.3781, 13.4985), new int[]{1, 2});
    private final Point station = new Point(1002, Point.BUSSTOP, "Järnvägsstationen", new LatLng(59.3745, 13.502), new int[]{1});
    private final Point domkyrkan = new Point(3001, Point.POINT_OF_INTEREST, "Domkyrkan", new LatLng(59.3792, 13.5023), new int[0]);

    @Before
    public void backEnd() throws Exception {
        Screens.freshStart();
    }

    /**
     * Menu id 2 opens favourites directly, without going through the drawer.
     */
    private MainActivity favourites() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class,
                new Intent().putExtra(MainActivity.SHOW_VIEW_ACTION, 2)).setup().get();
        Screens.settle(2000);
        return activity;
    }

    /**
     * Includes the section header texts, which is why the expected lists interleave headers with
     * names.
     */
    private static List<String> rows(MainActivity activity) {
        return Screens.texts(activity.findViewById(android.R.id.list));
    }

    /**
     * Reads the content frame rather than the drawer tag, because departures and the planner are
     * pushed on top of the list.
     */
    private static Fragment shown(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    @Test
    public void savedFavouritesShowInSectionsAndOpenTheirScreens() throws Exception {
        // What the star in the live lists and the planner's favourite item call.
        PointHistory.addPointToFavoritesInBackground(torget);
        // Saved again, it replaces the stored favourite instead of doubling it.
        PointHistory.addPointToFavoritesInBackground(torget);
        PointHistory.addPointToFavoritesInBackground(station);
        PointHistory.addPointToFavoritesInBackground(domkyrkan);
        PointHistory.addJourneyToFavoritesInBackground(new FavoriteJourney(torget, domkyrkan, null));
        MainActivity activity = favourites();
        // Headers sit at rows 0, 3 and 5, so the stops are rows 1 and 2, the place is row 4 and
        // the journey is row 6; Stora torget, saved twice, appears once.
        assertEquals(Arrays.asList("Stops", "Stora torget", "Järnvägsstationen", "Places", "Domkyrkan",
                "Journeys", "Stora torget - Domkyrkan"), rows(activity));

        ListView list = activity.findViewById(android.R.id.list);
        Screens.tapRow(list, 1);
        Screens.settle(1000);
        // A stop row opens that stop's departures.
        assertTrue(shown(activity) instanceof DeparturesListFragment);
        activity.onBackPressed();
        Screens.settle(1000);
        // The list is looked up again after Back instead of reusing the earlier reference.
        Screens.tapRow(activity.findViewById(android.R.id.list), 4);
        Screens.settle(1000);
        List<String> planner = Screens.texts(shown(activity).getView());
        // A place fills only one end of the planner: its first text is the place, followed by the
        // swap sign.
        assertEquals(Arrays.asList("Domkyrkan", "⇅"), planner.subList(0, 2));
        activity.onBackPressed();
        Screens.settle(1000);
        Screens.tapRow(activity.findViewById(android.R.id.list), 6);
        Screens.settle(1000);
        assertTrue(shown(activity) instanceof SearchMainJourneyFragment);
        planner = Screens.texts(shown(activity).getView());
        // A journey fills both ends, from first and to second, ahead of the swap sign.
        assertEquals(Arrays.asList("Stora torget", "Domkyrkan", "⇅"), planner.subList(0, 3));
    }

    @Test
    public void editModeReordersWithinASectionAndRemovesWithConfirm() throws Exception {
        PointHistory.addPointToFavoritesInBackground(torget);
        PointHistory.addPointToFavoritesInBackground(station);
        PointHistory.addPointToFavoritesInBackground(domkyrkan);
        MainActivity activity = favourites();
        // Edit mode must be on before the favourite icons act as remove buttons and rows can be
        // dragged.
        activity.findViewById(R.id.action_edit).performClick();
        Screens.settle(500);

        ListView list = activity.findViewById(android.R.id.list);
        // Remove Domkyrkan: its icon opens the confirmation, the tick removes it.
        list.getChildAt(4).findViewById(R.id.favoriteIcon).performClick();
        Screens.settle(1000);
        list.getChildAt(4).findViewById(R.id.accept).performClick();
        Screens.settle(1000);
        // With Domkyrkan gone the Places section is empty, and its header disappears along with
        // it.
        assertEquals(Arrays.asList("Stops", "Stora torget", "Järnvägsstationen"), rows(activity));

        // Drag Järnvägsstationen by its right end up above Stora torget.
        View row = list.getChildAt(2);
        int[] at = new int[2];
        row.getLocationInWindow(at);
        // The touch lands 20 px inside the row's right end, at half its height; for a 100 px row
        // the ten moves go up 10 px each and end 100 px higher, in the middle of the row above.
        float x = at[0] + row.getWidth() - 20, h = row.getHeight(), y = at[1] + h / 2;
        touch(activity, MotionEvent.ACTION_DOWN, x, y);
        for (int i = 1; i <= 10; i++) {
            touch(activity, MotionEvent.ACTION_MOVE, x, y - i * h / 10);
        }
        touch(activity, MotionEvent.ACTION_UP, x, y - h);
        Screens.settle(500);
        assertEquals(Arrays.asList("Stops", "Järnvägsstationen", "Stora torget"), rows(activity));

        // Leave for the timetables and come back: the order is kept.
        drawerEntry(activity, 7);
        drawerEntry(activity, 2);
        assertEquals(Arrays.asList("Stops", "Järnvägsstationen", "Stora torget"), rows(activity));
    }

    /**
     * Same steps as ShellTest.tapDrawerEntry, with a shorter wait after opening and a longer one
     * after the tap.
     */
    private static void drawerEntry(MainActivity activity, int position) {
        Screens.tapNavigationIcon(activity);
        Screens.settle(500);
        Screens.tapRow(activity.findViewById(R.id.left_drawer), position);
        Screens.settle(1500);
    }

    private static void touch(MainActivity activity, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Down and event time are both the current uptime and the meta state is 0, as for a single
        // finger touch.
        activity.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
        // The list's drag and drop animations post themselves until their time is up, so the
        // clock moves a frame between their steps.
        for (int i = 0; i < 20; i++) {
            // Twenty 16 ms frames give each event about 320 ms of clock, one queued main-looper
            // task per frame, so time-limited animation steps can finish.
            SystemClock.sleep(16);
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
    }
}

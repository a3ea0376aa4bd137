/*
 * Tests the live lists reached through the live map's list button: all stops by letter, near me,
 * favourites and recent, a stop's departures, a departure's trip, traffic notices and the error
 * dialogs. Each test starts from Screens.freshStart. start(menuId) builds MainActivity on a given
 * menu id, openLists presses the list button on the map, and openStop then taps a named stop.
 * Views are read through helpers: tab clicks a tab by its title, fragment searches the whole
 * fragment tree including child managers, and text and dialogTexts read shown texts. One test
 * redirects the static Constants.SERVER_URL, and the @After restores it.
 */
package com.quarozo.Karlstadsbuss.modules.live.list;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import com.quarozo.Karlstadsbuss.MainActivity;
import com.quarozo.Karlstadsbuss.R;
import com.quarozo.Karlstadsbuss.Screens;
import com.quarozo.Karlstadsbuss.core.allpoints.Point;
import com.quarozo.Karlstadsbuss.core.allpoints.PointHistory;
import com.quarozo.Karlstadsbuss.core.constants.Constants;
import com.quarozo.Karlstadsbuss.core.http.ResponseHandler;
import com.quarozo.Karlstadsbuss.core.trafficinfo.TrafficInfo;
import com.quarozo.Karlstadsbuss.core.trafficinfo.TrafficInfoHandler;
import com.quarozo.Karlstadsbuss.modules.live.DeparturesParser;
import com.quarozo.Karlstadsbuss.modules.live.list.closetome.ClosestToMeListFragment;
import com.quarozo.Karlstadsbuss.modules.live.list.recent.RecentListFragment;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** L1-L5 and S7: the live lists, a stop's departures and a departure's trip, from the live map's list button. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LiveListsTest {

    /**
     * Captured when the class loads, before any test alters the shared static, so serverBack puts
     * back the original value.
     */
    private static final String SERVER_URL = Constants.SERVER_URL;
    /**
     * Set by start() and read by every helper; JUnit makes a new instance for each test, so the
     * field never carries over between tests.
     */
    private MainActivity activity;

    @Before
    public void backEnd() throws Exception {
        Screens.freshStart();
    }

    /**
     * Runs even after a failed test, so a redirected server address cannot leak into later tests.
     */
    @After
    public void serverBack() {
        Constants.SERVER_URL = SERVER_URL;
    }

    @Test
    public void allStopsAreListedByLetterAndSearchedStarredAndOpened() throws Exception {
        openLists();
        ListView list = activity.findViewById(R.id.indexedList);
        assertEquals(List.of("H", "Haga", "Herrhagen", "J", "Järnvägsstationen", "S", "Stora torget"), Screens.texts(list).subList(0, 7));
        assertEquals(7, list.getAdapter().getCount());
        // No stop starts with U: the index goes to the T section before it.
        assertEquals(5, ((SectionIndexer) list.getAdapter()).getPositionForSection("ABCDEFGHIJKLMNOPQRSTU".length() - 1));

        ((EditText) activity.findViewById(R.id.editTextSearch)).setText("sta");
        // The search matches inside names: "sta" is part of Järnvägsstationen and ends Sundsta,
        // while Stora torget does not contain it; headers are rebuilt for the matches.
        Screens.settle(500);
        assertEquals(List.of("J", "Järnvägsstationen", "S", "Sundsta"), Screens.texts(list));
        // Row 0 is the first match, adapter item 0, which the next assertion reads back as a Point
        // to check it was starred.
        list.getChildAt(0).findViewById(R.id.favoriteIcon).performClick();
        Screens.settle(500);
        assertTrue(PointHistory.containsFavoritePoint((Point) list.getAdapter().getItem(0)));

        Screens.tapRow(list, 0);
        Screens.settle(3000);
        // The departures screen puts the stop's name first in the toolbar.
        assertEquals("Järnvägsstationen", Screens.texts(activity.findViewById(R.id.toolbar)).get(0));
        assertTrue(departureRows().size() >= 2);
    }

    @Test
    @Config(qualifiers = "sv")
    public void nearMeSortsTheStopsByDistanceFromTheDevice() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Both location permissions are granted and the network provider's last location is set to
        // the coordinates of Järnvägsstationen, so that stop is listed first at "ca 0 m".
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        Location here = new Location(LocationManager.NETWORK_PROVIDER);
        here.setLatitude(59.3745);
        here.setLongitude(13.5020);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, here);

        openLists();
        tab("Nära mig");
        ListView list = fragment(ClosestToMeListFragment.class).getView().findViewById(android.R.id.list);
        // Name and distance rows alternate, nearest first; distances under 1000 m are given in
        // metres, larger ones in km with one decimal, as for Tingvalla.
        assertEquals(List.of("Järnvägsstationen", "ca 0 m", "Stora torget", "ca 447 m", "Herrhagen", "ca 598 m",
                "Haga", "ca 844 m", "Tingvalla", "ca 1.1 km"), Screens.texts(list).subList(0, 10));
    }

    @Test
    public void nearMeWithoutALocationOffersTheLocationSettings() throws Exception {
        openLists();
        tab("Near me");
        // With no permission and no location, the empty view is shown in place of the list.
        View empty = fragment(ClosestToMeListFragment.class).getView().findViewById(android.R.id.empty);
        assertEquals(View.VISIBLE, empty.getVisibility());
        empty.findViewById(R.id.buttonEnableGps).performClick();
        Intent next;
        // Other queued intents, such as the permission request, are skipped until the location
        // settings intent is found or the queue runs out; reaching null means it was never
        // started.
        do {
            next = shadowOf(activity).getNextStartedActivity();
        } while (next != null && !Settings.ACTION_LOCATION_SOURCE_SETTINGS.equals(next.getAction()));
        assertTrue(next != null);
    }

    @Test
    public void favouriteAndRecentStopsAreListedAndARecentOneIsRemoved() throws Exception {
        openLists();
        ListView all = activity.findViewById(R.id.indexedList);
        // As the Recent list below shows, row 0 holds Haga and row 2 Järnvägsstationen: one is
        // starred and the other opened, so each section gets one stop.
        all.getChildAt(0).findViewById(R.id.favoriteIcon).performClick();
        Screens.settle(500);
        Screens.tapRow(all, 2);
        Screens.settle(2000);
        activity.onBackPressed();
        Screens.settle(1000);

        tab("Recent");
        ListView list = fragment(RecentListFragment.class).getView().findViewById(android.R.id.list);
        // The starred stop is listed only under Favorites, and the opened one under Recent.
        assertEquals(List.of("Favorites", "Haga", "Recent", "Järnvägsstationen"), Screens.texts(list));

        // The listener is called directly for position 1, the recent Järnvägsstationen, as the
        // remaining rows confirm; the dialog's positive button then confirms the removal.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(1), 1, 1);
        Screens.settle(500);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Screens.settle(1000);
        // With its only stop removed, the Recent section and its header are gone.
        assertEquals(List.of("Favorites", "Haga"), Screens.texts(list));
    }

    @Test
    public void departuresShowLineDestinationAndTimeGreyWhenDepartedWithWarnings() throws Exception {
        openStop("Järnvägsstationen");
        // The list opens at the first departure still to come; the departed ones are above it.
        ((ListView) activity.findViewById(R.id.list)).setSelection(0);
        Screens.settle(500);
        List<View> rows = departureRows();
        int departed = 0;
        for (View row : rows) {
            String time = text(row, R.id.row_time);
            boolean gone = time.startsWith(" Departed ");
            departed += gone ? 1 : 0;
            // The time is a prefix followed by HH:mm, for example "5 min\n14:05" or " Departed
            // 13:58"; the time itself is the message if the check fails.
            assertTrue(time, time.matches("( Departed |Now\n|\\d+ min\n)\\d\\d:\\d\\d"));
            assertTrue(List.of("Herrhagen", "Sundsta").contains(text(row, R.id.row_name)));
            assertTrue(List.of("Stop A", "Stop B").contains(text(row, R.id.row_towards)));
            assertEquals(R.drawable.line_1, shadowOf(row.findViewById(R.id.row_line_number).getBackground()).getCreatedFromResId());
            // Departed times are drawn in the greyed-out colour and the others in black.
            assertEquals(activity.getResources().getColor(gone ? R.color.labels_outgrayed : android.R.color.black),
                    ((TextView) row.findViewById(R.id.row_time)).getCurrentTextColor());
            assertEquals(View.VISIBLE, row.findViewById(R.id.imageViewWarning).getVisibility());
        }
        // At least one departed row and at least two still to come, so both colours and both kinds
        // of prefix are exercised.
        assertTrue(departed >= 1 && rows.size() > departed + 1);

        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        toolbar.getMenu().performIdentifierAction(R.id.action_add_favorite_departure, 0);
        Screens.settle(500);
        // The check passes with zero coordinates and no lines, so finding a favourite does not
        // depend on those values.
        assertTrue(PointHistory.containsFavoritePoint(new Point(1002, Point.BUSSTOP, "Järnvägsstationen", 0, 0, null)));
        toolbar.getMenu().performIdentifierAction(R.id.action_refresh_departure_list, 0);
        // Refresh disables its own menu item while the request runs, and the item is enabled again
        // once the reply has been handled.
        assertFalse(toolbar.getMenu().findItem(R.id.action_refresh_departure_list).isEnabled());
        Screens.settle(2000);
        assertTrue(toolbar.getMenu().findItem(R.id.action_refresh_departure_list).isEnabled());
        assertTrue(departureRows().size() >= 2);
    }

    @Test
    public void aDeparturesTripShowsItsStopsAndTheTrafficNotice() throws Exception {
        openStop("Järnvägsstationen");
        ListView departures = activity.findViewById(R.id.list);
        // The first departure has left: its trip is greyed up to this stop.
        departures.setSelection(0);
        Screens.settle(500);
        // The first row's destination decides which direction the trip's stops are expected in.
        String towards = text(departureRows().get(0), R.id.row_name);
        Screens.tapRow(departures, 0);
        Screens.settle(3000);

        assertEquals("Towards " + towards, text(activity.getWindow().getDecorView(), R.id.textView_towards));
        ListView trip = activity.findViewById(R.id.list);
        trip.setSelection(0);
        Screens.settle(500);
        List<String> stops = new ArrayList<>();
        // Only rows with a visible name count as stops, and each of them needs an HH:mm time.
        for (int i = 0; i < trip.getChildCount(); i++) {
            TextView name = trip.getChildAt(i).findViewById(R.id.row_name);
            if (name.getVisibility() == View.VISIBLE) {
                stops.add(name.getText().toString());
                assertTrue(text(trip.getChildAt(i), R.id.row_time).matches("\\d\\d:\\d\\d"));
            }
            if (name.getText().toString().equals("Järnvägsstationen")) {
                assertEquals(activity.getResources().getColor(R.color.labels_outgrayed), name.getCurrentTextColor());
            }
        }
        // The two directions list the same four stops in reverse order.
        assertEquals(towards.equals("Herrhagen") ? List.of("Sundsta", "Stora torget", "Järnvägsstationen", "Herrhagen")
                : List.of("Herrhagen", "Järnvägsstationen", "Stora torget", "Sundsta"), stops);

        View banner = activity.findViewById(R.id.warningLayout);
        assertEquals("Roadworks at Stora torget", text(banner, R.id.textViewWarningTitle));
        banner.performClick();
        Screens.settle(500);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The banner's dialog shows the notice text, and its button closes it.
        assertTrue(Screens.texts(dialog.getWindow().getDecorView()).contains("Lines 1 and 2 stop at a temporary stop on Tingvallagatan."));
        dialog.findViewById(R.id.button).performClick();

        // Back on the departures, the notice now seen is shown grey.
        activity.onBackPressed();
        Screens.settle(1000);
        // Once the notice has been read, the departure's warning icon switches to the grey
        // drawable.
        assertEquals(R.drawable.warning_grey, shadowOf(((android.widget.ImageView) departureRows().get(0)
                .findViewById(R.id.imageViewWarning)).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void trafficInfoIsFetchedAtTheStartForAllScreens() throws Exception {
        // Only the live map is started, and no list is opened, yet the traffic notices are already
        // loaded into the shared TrafficInfoHandler.
        start(0);
        List<TrafficInfo> infos = TrafficInfoHandler.getInstance().getList();
        assertEquals(2, infos.size());
        assertEquals("Roadworks at Stora torget", infos.get(0).getTitle());
        assertArrayEquals(new int[] {1, 2}, infos.get(0).getLinesAffected());
        assertArrayEquals(new int[] {3}, infos.get(1).getLinesAffected());
    }

    @Test
    public void anUnknownStopAndAServerErrorShowTheErrorDialog() throws Exception {
        // Id 1999 is saved as a favourite so that it is row 0 under Recent, where it can be tapped
        // even though the lists have no such stop.
        PointHistory.addPointToFavoritesInBackground(new Point(1999, Point.BUSSTOP, "Gamla torget", 6583000, 1370000, null));
        openLists();
        tab("Recent");
        Screens.tapRow(fragment(RecentListFragment.class).getView().findViewById(android.R.id.list), 0);
        Screens.settle(3000);
        assertEquals(List.of("Unknown stop", "There is no stop with id 1999.", "OK"), dialogTexts());
        // After the error the progress bar is hidden, not left spinning.
        assertEquals(View.GONE, activity.findViewById(R.id.progressBar).getVisibility());
        ShadowDialog.getLatestDialog().dismiss();

        // The path is rewritten so that the refresh reaches an endpoint that does not exist and
        // fails with the communication error.
        Constants.SERVER_URL = SERVER_URL.replace("Konverter.ashx", "Missing.ashx");
        ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.action_refresh_departure_list, 0);
        Screens.settle(3000);
        assertEquals(activity.getString(R.string.default_communication_error_title), dialogTexts().get(0));
        ShadowDialog.getLatestDialog().dismiss();

        // A reply cut short fails the request too, where it used to leave the list waiting.
        new ResponseHandler<>(fragment(DeparturesListFragment.class).mController, new DeparturesParser())
                .onSuccess(200, null, "0\u001e2\u001e");
        Screens.settle(1000);
        // The handler was built on the departures fragment's own controller, so a reply that
        // cannot be parsed surfaces there as the internal error dialog.
        assertEquals(activity.getString(R.string.default_internal_error_title), dialogTexts().get(0));
    }

    private void start(int menuId) {
        Intent intent = new Intent(Intent.ACTION_MAIN).putExtra(MainActivity.SHOW_VIEW_ACTION, menuId);
        // The extra selects the screen by menu id, 0 being the live map.
        activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        Screens.settle(2000);
    }

    /** From the live map, its list button. */
    private void openLists() {
        start(0);
        ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.action_live_list, 0);
        Screens.settle(3000);
    }

    private void openStop(String name) {
        // Every row whose name matches is tapped; with no match nothing is tapped and later
        // lookups fail.
        openLists();
        ListView list = activity.findViewById(R.id.indexedList);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((Point) list.getAdapter().getItem(i)).getName().equals(name)) {
                Screens.tapRow(list, i);
            }
        }
        Screens.settle(3000);
    }

    private void tab(String title) {
        // The tab views are the children of the first child of indicator_tabs; each one whose
        // title matches is clicked, and an unknown title clicks nothing.
        ViewGroup tabs = (ViewGroup) ((ViewGroup) activity.findViewById(R.id.indicator_tabs)).getChildAt(0);
        for (int i = 0; i < tabs.getChildCount(); i++) {
            if (((TextView) tabs.getChildAt(i)).getText().toString().equals(title)) {
                tabs.getChildAt(i).performClick();
            }
        }
        Screens.settle(1500);
    }

    /** The shown rows of the departures list, without the filler row. */
    private List<View> departureRows() {
        ListView list = activity.findViewById(R.id.list);
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            // The filler row has an empty time, which is how it is left out.
            if (!text(list.getChildAt(i), R.id.row_time).isEmpty()) {
                rows.add(list.getChildAt(i));
            }
        }
        return rows;
    }

    private <T extends Fragment> T fragment(Class<T> type) {
        return find(activity.getSupportFragmentManager(), type);
    }

    /**
     * Depth-first over each manager's fragments and their child managers; null entries are
     * skipped, the first fragment of the type is returned, and null if there is none.
     */
    private static <T extends Fragment> T find(FragmentManager manager, Class<T> type) {
        for (Fragment f : manager.getFragments()) {
            T found = type.isInstance(f) ? type.cast(f) : f == null ? null : find(f.getChildFragmentManager(), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static String text(View root, int id) {
        CharSequence text = ((TextView) root.findViewById(id)).getText();
        // A null text is read as an empty string, so callers can use isEmpty and equals without
        // null checks.
        return text == null ? "" : text.toString();
    }

    private static List<String> dialogTexts() {
        // Reads only the most recent dialog, so each check must come after the dialog it expects
        // has been shown.
        return Screens.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView());
    }
}

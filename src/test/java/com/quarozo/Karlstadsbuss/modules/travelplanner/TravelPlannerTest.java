/*
 * Robolectric tests of the travel planner, each built from MainActivity opened with
 * SHOW_VIEW_ACTION 1 through planner(). Points are chosen with pick, which drives the point search
 * activity and returns its result to the caller through receiveResult. Times and dates are set in
 * the AlertDialogs their fields open, with the pickers located by the recursive find. Results are
 * read through shownJourneys, Screens.texts and the Google map. The tests cover: arrive-by
 * searches and history, stored options with a via stop, point search with favourites, recents and
 * device position, paging to earlier and later journeys, journey details with deviations and path,
 * input checks, a date without journeys, and the offline case.
 */
package com.quarozo.Karlstadsbuss.modules.travelplanner;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.TimePicker;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.Polyline;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.quarozo.Karlstadsbuss.MainActivity;
import com.quarozo.Karlstadsbuss.R;
import com.quarozo.Karlstadsbuss.Screens;
import com.quarozo.Karlstadsbuss.core.allpoints.CustomSearchField;
import com.quarozo.Karlstadsbuss.core.allpoints.Point;
import com.quarozo.Karlstadsbuss.modules.travelplanner.objects.Journey;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** T1, T2, T3, T5 and T6: the travel planner from the app's start, against the stand-in back end. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TravelPlannerTest {

    @Before
    public void backEnd() throws Exception {
        Screens.freshStart();
    }

    /**
     * Each call builds a new MainActivity, so a later call in the same test shows what earlier
     * searches stored; the history and favourites assertions depend on this.
     */
    private MainActivity planner() {
        Intent intent = new Intent(Intent.ACTION_MAIN).putExtra(MainActivity.SHOW_VIEW_ACTION, 1);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        Screens.settle(2000);
        return activity;
    }

    /** Taps a point field, types text into the point search and picks the row named name. */
    private static void pick(Activity caller, int field, String text, String name) throws Exception {
        caller.findViewById(field).performClick();
        // The started request is peeked and later reused in receiveResult, so the caller gets the
        // result for the same request it made.
        Intent request = shadowOf(caller).peekNextStartedActivity();
        Activity search = Screens.current(caller);
        ((CustomSearchField) search.findViewById(R.id.editTextSearch)).setText(text);
        Screens.settle(1500);
        ListView list = search.findViewById(R.id.listViewSearching);
        // The row is clicked by position alone, with a null view and id 0; rowOf fails the test
        // first if name is not listed.
        list.performItemClick(null, rowOf(list, name), 0);
        shadowOf(caller).receiveResult(request, shadowOf(search).getResultCode(), shadowOf(search).getResultIntent());
        Screens.settle(500);
    }

    /**
     * Compares each item's Point name exactly and returns the first match; a missing name throws
     * an AssertionError instead of returning an index.
     */
    private static int rowOf(ListView list, String name) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((Point) list.getAdapter().getItem(i)).getName().equals(name)) {
                return i;
            }
        }
        throw new AssertionError(name + " not listed");
    }

    private static AlertDialog openDialog(View field) {
        field.performClick();
        Screens.settle(300);
        // Assumes the click opened a dialog and casts the latest one to AlertDialog.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Picks the day daysAhead from today in the planner's date dialog; that day. */
    private static Calendar pickDate(Activity main, int daysAhead) {
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_MONTH, daysAhead);
        AlertDialog date = openDialog(main.findViewById(R.id.editTextDate));
        // Calendar months are zero-based, as updateDate expects, so the three fields pass through
        // unchanged.
        find(date.getWindow().getDecorView(), DatePicker.class).updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH),
                day.get(Calendar.DAY_OF_MONTH));
        date.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        return day;
    }

    /**
     * Depth-first search in pre-order: root itself if it matches, otherwise each child subtree in
     * index order; null if nothing matches.
     */
    private static <T extends View> T find(View root, Class<T> type) {
        if (type.isInstance(root)) {
            return type.cast(root);
        }
        // The ViewGroup check comes before the cast in the loop condition, so a non-matching leaf
        // ends the loop at once.
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            T found = find(((ViewGroup) root).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Keeps only Journey items and skips other adapter entries, so index 0 of the result is the
     * first journey rather than the first row.
     */
    private static List<Journey> shownJourneys(Activity activity) {
        ListView list = ((PullToRefreshListView) activity.findViewById(R.id.list)).getRefreshableView();
        List<Journey> out = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i) instanceof Journey) {
                out.add((Journey) list.getAdapter().getItem(i));
            }
        }
        return out;
    }

    /** From the planner: a search from and to the named points, departing today at 12:00. */
    private MainActivity searchAtNoon(String from, String to) throws Exception {
        MainActivity main = planner();
        pick(main, R.id.editTextFrom, from.substring(0, 3), from);
        pick(main, R.id.editTextTo, to.substring(0, 3), to);
        AlertDialog time = openDialog(main.findViewById(R.id.editTextTime));
        TimePicker clock = find(time.getWindow().getDecorView(), TimePicker.class);
        clock.setCurrentHour(12);
        clock.setCurrentMinute(0);
        time.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Screens.settle(300);
        main.findViewById(R.id.searchButton).performClick();
        Screens.settle(2000);
        return main;
    }

    /** Drags the journey list down from its top (earlier journeys) or up from its end (later ones). */
    private static void pull(Activity activity, boolean down) {
        PullToRefreshListView view = activity.findViewById(R.id.list);
        ListView list = view.getRefreshableView();
        // For a drag toward later journeys, the last row is selected first so the list sits at its
        // end when the drag begins.
        if (!down) {
            list.setSelection(list.getCount() - 1);
            Screens.settle(300);
        }
        // The drag starts at the view's centre and moves half its height, down or up; for example,
        // a view 800 pixels high gives dy 400 or -400.
        float x = view.getWidth() / 2f, y = view.getHeight() / 2f, dy = (down ? 1 : -1) * view.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // Ten move events 16 ms apart each cover another tenth of dy, followed by ACTION_UP at the
        // full distance at 200 ms.
        for (int i = 1; i <= 10; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 16, MotionEvent.ACTION_MOVE, x, y + dy * i / 10, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, x, y + dy, 0));
        Screens.settle(2000);
    }

    /** Taps the n-th journey of the results. */
    private static void openJourney(Activity activity, int n) {
        ListView list = ((PullToRefreshListView) activity.findViewById(R.id.list)).getRefreshableView();
        int position = 0;
        // Skips the leading non-Journey rows to reach the first journey, then taps n rows past it,
        // so n 0 is the first journey and n 1 the second.
        while (!(list.getItemAtPosition(position) instanceof Journey)) {
            position++;
        }
        Screens.tapRow(list, position + n);
        Screens.settle(2500);
    }

    private static GoogleMap map(Activity activity) {
        GoogleMap[] map = new GoogleMap[1];
        ((MapView) activity.findViewById(R.id.mapview)).getMapAsync(ready -> map[0] = ready);
        Screens.settle(50);
        return map[0];
    }

    @Test
    public void t1PlansAnArrivalAtAChosenTimeAndKeepsItInTheHistory() throws Exception {
        MainActivity main = planner();
        pick(main, R.id.editTextFrom, "herr", "Herrhagen");
        pick(main, R.id.editTextTo, "sunds", "Sundsta");
        // The switch swaps the two fields, so the search runs from Sundsta to Herrhagen.
        main.findViewById(R.id.buttonSwitch).performClick();
        assertEquals("Sundsta", text(main, R.id.editTextFrom));
        assertEquals("Herrhagen", text(main, R.id.editTextTo));

        AlertDialog time = openDialog(main.findViewById(R.id.editTextTime));
        TimePicker clock = find(time.getWindow().getDecorView(), TimePicker.class);
        clock.setCurrentHour(8);
        clock.setCurrentMinute(5);
        time.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // 08:05 tomorrow combined with arr_btn makes this an arrive-by search; journeys 1 and 2
        // must arrive at 07:55 and 08:10 on that date.
        Calendar day = pickDate(main, 1);
        Screens.settle(300);
        main.findViewById(R.id.arr_btn).performClick();
        main.findViewById(R.id.searchButton).performClick();
        Screens.settle(2000);
        String tomorrow = new SimpleDateFormat("yyyy-MM-dd").format(day.getTime());
        List<Journey> journeys = shownJourneys(main);
        assertEquals(tomorrow + " 07:55", journeys.get(1).getToDate());
        assertEquals(tomorrow + " 08:10", journeys.get(2).getToDate());

        // The new planner's container must show the favourites header with its empty text, then
        // the recents header followed by both points of the search.
        MainActivity again = planner();
        assertEquals(Arrays.asList(main.getString(R.string.favorites_favorites_header), main.getString(R.string.favorites_no_favs),
                main.getString(R.string.favorites_recents_header), "Sundsta", "Herrhagen"),
                Screens.texts(again.findViewById(R.id.linear_container)));
    }

    @Test
    public void t2MoreOptionsAreKeptAndTheViaStopIsSearched() throws Exception {
        MainActivity main = planner();
        main.findViewById(R.id.moreOptions).performClick();
        Screens.settle(500);
        // Each of these option fields is set by a click; after leaving more options and reopening
        // it, both must still carry a right-hand compound drawable (index 2), and the via point
        // must remain.
        main.findViewById(R.id.editTextFewChanges).performClick();
        main.findViewById(R.id.editTextKarlstadOperator).performClick();
        pick(main, R.id.viaStopOption, "sunds", "Sundsta");
        assertEquals("Sundsta", text(main, R.id.viaPoint));
        Screens.tapNavigationIcon(main);
        Screens.settle(500);
        main.findViewById(R.id.moreOptions).performClick();
        Screens.settle(500);
        assertEquals("Sundsta", text(main, R.id.viaPoint));
        assertNotNull(((TextView) main.findViewById(R.id.editTextFewChanges)).getCompoundDrawables()[2]);
        assertNotNull(((TextView) main.findViewById(R.id.editTextKarlstadOperator)).getCompoundDrawables()[2]);
        Screens.tapNavigationIcon(main);
        Screens.settle(500);
        pick(main, R.id.editTextFrom, "ting", "Tingvalla");
        pick(main, R.id.editTextTo, "stora", "Stora torget");
        main.findViewById(R.id.searchButton).performClick();
        Screens.settle(2000);
        assertEquals("From Tingvalla To Stora torget via Sundsta", text(main, R.id.textViewFromAndToName));
        List<Journey> journeys = shownJourneys(main);
        assertTrue(journeys.size() > 0);
        for (Journey journey : journeys) {
            assertArrayEquals(new String[] {"3", "1"}, journey.getLineConnections());
        }

        // Without the via stop, fewest changes takes the direct line 3 over line 2 and a change to line 1.
        Screens.tapNavigationIcon(main);
        Screens.settle(500);
        main.findViewById(R.id.moreOptions).performClick();
        Screens.settle(500);
        // Reset is clicked before fewest changes, so the next search has that option set and no
        // via stop.
        main.findViewById(R.id.editTextReset).performClick();
        main.findViewById(R.id.editTextFewChanges).performClick();
        Screens.tapNavigationIcon(main);
        Screens.settle(500);
        journeys = shownJourneys(searchAtNoon("Tingvalla", "Sundsta"));
        assertTrue(journeys.size() > 0);
        for (Journey journey : journeys) {
            assertArrayEquals(new String[] {"3"}, journey.getLineConnections());
        }
    }

    @Test
    public void t3FindsPointsByNameListsFavouritesAndRecentsAndTheDevicesPosition() throws Exception {
        MainActivity main = planner();
        main.findViewById(R.id.editTextFrom).performClick();
        Intent request = shadowOf(main).peekNextStartedActivity();
        Activity search = Screens.current(main);
        CustomSearchField field = search.findViewById(R.id.editTextSearch);
        field.setText("ga");
        Screens.settle(1500);
        ListView found = search.findViewById(R.id.listViewSearching);
        // Typing ga must list exactly these four points, in this order, before the text is changed
        // to dom.
        assertEquals(Arrays.asList("Haga", "Drottninggatan 12", "Västra Torggatan 5", "Hamngatan 20"), Screens.texts(found));
        field.setText("dom");
        Screens.settle(1500);
        found.performItemClick(null, rowOf(found, "Domkyrkan"), 0);
        shadowOf(main).receiveResult(request, shadowOf(search).getResultCode(), shadowOf(search).getResultIntent());
        Screens.settle(500);
        assertEquals("Domkyrkan", text(main, R.id.editTextFrom));

        main.findViewById(R.id.editTextTo).performClick();
        search = Screens.current(main);
        ListView history = search.findViewById(R.id.listViewHistory);
        assertEquals(Arrays.asList("Favorites", "No favorites yet", "Recent", "Domkyrkan"), Screens.texts(history));
        // The favourite icon in history child 1 marks Domkyrkan, which must then appear under
        // Favorites as well as under Recent.
        history.getChildAt(1).findViewById(R.id.favoriteIcon).performClick();
        Screens.settle(1000);
        assertEquals(Arrays.asList("Favorites", "Domkyrkan", "Recent", "Domkyrkan"), Screens.texts(history));
        // Long-pressing that entry and confirming the dialog's positive button removes the recent,
        // leaving only the favourite.
        history.getChildAt(1).performLongClick();
        Screens.settle(500);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Screens.settle(1000);
        assertEquals(Arrays.asList("Favorites", "Domkyrkan"), Screens.texts(history));

        // Permissions, an enabled network provider and a simulated fix must all be in place before
        // the tap on my position, whose result Point must carry the search_my_position name and
        // these coordinates to within 1e-9.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager locations = (LocationManager) search.getSystemService(Context.LOCATION_SERVICE);
        Location here = new Location(LocationManager.NETWORK_PROVIDER);
        here.setLatitude(59.3801);
        here.setLongitude(13.5002);
        shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        shadowOf(locations).simulateLocation(here);
        search.findViewById(R.id.myPositionView).performClick();
        Point mine = (Point) shadowOf(search).getResultIntent().getSerializableExtra(SearchPointActivity.SEARCH_SELECTED_POINT);
        assertEquals(main.getString(R.string.search_my_position), mine.getName());
        assertEquals(59.3801, mine.getLatitude(), 1e-9);
        assertEquals(13.5002, mine.getLongitude(), 1e-9);
    }

    @Test
    public void t5ListsTheServersJourneysAndLoadsEarlierAndLaterOnes() throws Exception {
        MainActivity main = searchAtNoon("Sundsta", "Herrhagen");
        String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        ListView list = ((PullToRefreshListView) main.findViewById(R.id.list)).getRefreshableView();
        // The first ten texts are two rows, each with departure, dash, arrival, duration and day;
        // the 11:45 journey is listed before the 12:00 one asked for.
        assertEquals(Arrays.asList("11:45", "–", "11:55", "0:10", "Today", "12:00", "–", "12:10", "0:10", "Today"),
                Screens.texts(list).subList(0, 10));
        List<Journey> journeys = shownJourneys(main);
        assertEquals(today + " 12:00", journeys.get(1).getFromDate());
        assertArrayEquals(new String[] {"1"}, journeys.get(1).getLineConnections());
        assertEquals(View.VISIBLE, list.getChildAt(1).findViewById(R.id.imageViewWarning).getVisibility());

        // shown is the count before paging; pulling down must put a 09:45 journey first, pulling
        // up must end the list at 15:30, and the two pulls together must add fifteen journeys,
        // written as 8 + 7.
        int shown = journeys.size();
        pull(main, true);
        assertEquals(today + " 09:45", shownJourneys(main).get(0).getFromDate());
        pull(main, false);
        journeys = shownJourneys(main);
        assertEquals(shown + 8 + 7, journeys.size());
        assertEquals(today + " 15:30", journeys.get(journeys.size() - 1).getFromDate());

        // The action's toast must confirm the favourite, and a fresh planner must then list both
        // points under Favorites as well as under Recent.
        main.findViewById(R.id.action_add_favorite).performClick();
        assertEquals(main.getString(R.string.added_journey_to_favorites), ShadowToast.getTextOfLatestToast());
        Screens.settle(500);
        assertEquals(Arrays.asList("Favorites", "Sundsta", "Herrhagen", "Recent", "Sundsta", "Herrhagen"),
                Screens.texts(planner().findViewById(R.id.linear_container)));
    }

    @Test
    public void t6ShowsAJourneysLegsDeviationsAndPath() throws Exception {
        MainActivity main = searchAtNoon("Drottninggatan 12", "Tingvalla");
        openJourney(main, 1);
        // The detail texts must be the day, total time, changes, deviation title, then each leg's
        // time and stops, with the stop letter shown for the Stora torget and Tingvalla stops.
        assertEquals(Arrays.asList("Today", "0:07", "None", "Roadworks at Stora torget",
                "12:02", "Drottninggatan 12", "Stora torget", "12:05", "Stora torget", "12:05", "Stora torget (Stop B)",
                "Tingvalla", "12:09", "Tingvalla (Stop B)"), Screens.texts(main.findViewById(R.id.detail_scrollview)));
        // The path must have three polylines, with the second and third holding exactly two points
        // each.
        List<Polyline> path = map(main).getPolylines();
        assertEquals(3, path.size());
        assertEquals(2, path.get(1).getPoints().size());
        assertEquals(2, path.get(2).getPoints().size());

        // The warning layout must open a dialog with the deviation's title, its description and
        // OK.
        main.findViewById(R.id.warningLayout).performClick();
        Screens.settle(300);
        assertEquals(Arrays.asList("Roadworks at Stora torget", "Lines 1 and 2 stop at a temporary stop on Tingvallagatan.", "OK"),
                Screens.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()));
        ShadowDialog.getLatestDialog().dismiss();

        main.findViewById(R.id.action_add_favorite).performClick();
        assertEquals(main.getString(R.string.added_journey_to_favorites), ShadowToast.getTextOfLatestToast());
        Screens.settle(500);
        // A second tap on the same action removes the favourite again, as its toast must show.
        main.findViewById(R.id.action_add_favorite).performClick();
        assertEquals(main.getString(R.string.removed_journey_to_favorites), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void bothPointsMustBeChosenAndLieApart() throws Exception {
        MainActivity main = planner();
        // With neither point chosen, the search button only shows a toast.
        main.findViewById(R.id.searchButton).performClick();
        assertEquals(main.getString(R.string.search_users_have_not_chosen_both_stops), ShadowToast.getTextOfLatestToast());

        // Standing at Stora torget: "My location" is another point at the same spot.
        pick(main, R.id.editTextFrom, "stora", "Stora torget");
        main.findViewById(R.id.editTextTo).performClick();
        Intent request = shadowOf(main).peekNextStartedActivity();
        Activity search = Screens.current(main);
        ListView recents = search.findViewById(R.id.listViewHistory);
        // Stora torget is in recents from the pick above, and its coordinates become the simulated
        // device position.
        Point stop = (Point) recents.getAdapter().getItem(rowOf(recents, "Stora torget"));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager locations = (LocationManager) search.getSystemService(Context.LOCATION_SERVICE);
        Location here = new Location(LocationManager.NETWORK_PROVIDER);
        here.setLatitude(stop.getLatitude());
        here.setLongitude(stop.getLongitude());
        shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        shadowOf(locations).simulateLocation(here);
        search.findViewById(R.id.myPositionView).performClick();
        shadowOf(main).receiveResult(request, shadowOf(search).getResultCode(), shadowOf(search).getResultIntent());
        Screens.settle(500);
        // Both points lie at the same coordinates, so the search is refused with the
        // identical-stops toast.
        main.findViewById(R.id.searchButton).performClick();
        assertEquals(main.getString(R.string.search_users_have_chosen_identical_from_to_busstops), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aDateWithoutBusesGivesTheNoJourneysDialog() throws Exception {
        MainActivity main = planner();
        pick(main, R.id.editTextFrom, "sunds", "Sundsta");
        pick(main, R.id.editTextTo, "herr", "Herrhagen");
        // The line timetables of the stand-in's data end 150 days from today.
        pickDate(main, 200);
        Screens.settle(300);
        // The search for that date must end in the no-journeys dialog, with its title, text and OK
        // button in that order.
        main.findViewById(R.id.searchButton).performClick();
        Screens.settle(2000);
        assertEquals(Arrays.asList(main.getString(R.string.search_result_no_journeys_title), main.getString(R.string.search_result_no_journeys_text), "OK"),
                Screens.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()));
    }

    @Test
    public void offlineTheDetailMapShowsOnlyTheEndsAndTheSearchGivesTheErrorDialog() throws Exception {
        MainActivity main = searchAtNoon("Drottninggatan 12", "Tingvalla");
        ConnectivityManager network = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the connectivity manager report no connection before the
        // journey is opened.
        shadowOf(network).setActiveNetworkInfo(null);
        openJourney(main, 1);
        // Without the path the map frames the journey's ends (Drottninggatan 12 and Tingvalla) and draws no route.
        GoogleMap map = map(main);
        // The two markers are compared to within 1e-3: the first marker's latitude and the second
        // marker's longitude.
        assertEquals(2, map.getMarkers().size());
        assertEquals(59.3772, map.getMarkers().get(0).getPosition().latitude, 1e-3);
        assertEquals(13.5140, map.getMarkers().get(1).getPosition().longitude, 1e-3);
        assertTrue(map.getPolylines().isEmpty());
        // Two navigation taps lead back to the search button, which must then show the
        // communication error dialog while offline.
        Screens.tapNavigationIcon(main);
        Screens.settle(500);
        Screens.tapNavigationIcon(main);
        Screens.settle(500);
        main.findViewById(R.id.searchButton).performClick();
        Screens.settle(1000);
        assertEquals(Arrays.asList(main.getString(R.string.default_communication_error_title), main.getString(R.string.default_error_body), "OK"),
                Screens.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()));
    }
}

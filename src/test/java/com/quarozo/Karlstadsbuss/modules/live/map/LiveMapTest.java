/*
 * Drives MainActivity under Robolectric with the live map as the start view and checks its markers
 * against the stop lines of stubs/server/backend-data.txt, which stopsInData() turns into a
 * name-to-position map. Each test begins after Screens.freshStart; start() builds and settles the
 * activity, map() fetches the GoogleMap from the map fragment nested in the live fragment, and
 * marker() and text() look up a marker by its Point name or read a TextView. The main test walks
 * one session in order: marker positions, a stop's panel with line icons and departures, search
 * suggestions, a long-click point, and the From button. The other two tests cover how a stop's
 * lines are parsed and what an offline first start leaves behind.
 */
package com.quarozo.Karlstadsbuss.modules.live.map;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.app.Fragment;
import android.widget.GridLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.androidmapsextensions.GoogleMap;
import com.androidmapsextensions.Marker;
import com.androidmapsextensions.OnMapReadyCallback;
import com.androidmapsextensions.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.quarozo.Karlstadsbuss.MainActivity;
import com.quarozo.Karlstadsbuss.R;
import com.quarozo.Karlstadsbuss.Screens;
import com.quarozo.Karlstadsbuss.core.allpoints.AllPointsParser;
import com.quarozo.Karlstadsbuss.core.allpoints.CustomSearchField;
import com.quarozo.Karlstadsbuss.core.allpoints.Point;
import com.quarozo.Karlstadsbuss.modules.live.list.StartLiveListsFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** L6: the live map, started from the menu's "Live" on a first start (no cached stops). */
@RunWith(RobolectricTestRunner.class)
public class LiveMapTest {

    @Before
    public void backEnd() throws Exception {
        // Runs before every test; the offline test's expectation of zero markers on its first
        // start depends on the state this leaves.
        Screens.freshStart();
    }

    @Test
    public void stopsBecomeMarkersWhosePanelShowsLinesDeparturesAndOpensThePlanner() throws Exception {
        MainActivity activity = start();
        GoogleMap map = map(activity);
        Map<String, double[]> stops = stopsInData();
        // The counts must be equal, and stops with the same name in the data file collapse to one
        // HashMap entry, which would make this fail.
        assertEquals(stops.size(), map.getMarkers().size());
        for (Marker marker : map.getMarkers()) {
            // Each marker carries its Point as data, and its name keys the expected position; a
            // marker with no matching stop gives null here and fails with a NullPointerException
            // on the next line.
            double[] at = stops.get(((Point) marker.getData()).getName());
            // Latitude and longitude only need to agree within 1e-4 degrees.
            assertEquals(at[0], marker.getPosition().latitude, 1e-4);
            assertEquals(at[1], marker.getPosition().longitude, 1e-4);
        }

        // Clicking the Stora torget marker opens its panel: the title shows the stop name, and the
        // passing-lines grid holds one background drawable per line, checked in order as line_1
        // then line_2.
        map.clickMarker(marker(map, "Stora torget"));
        Screens.settle(1000);
        assertEquals("Stora torget", text(activity, R.id.title));
        GridLayout lines = activity.findViewById(R.id.container_passing_lines);
        assertEquals(R.drawable.line_1, shadowOf(lines.getChildAt(0).getBackground()).getCreatedFromResId());
        assertEquals(R.drawable.line_2, shadowOf(lines.getChildAt(1).getBackground()).getCreatedFromResId());

        // The panel's live button shows departures in a ListView inside swipe_content_frame, which
        // must be visible with at least one row; Back then returns to the map.
        activity.findViewById(R.id.live_map_live_btn).performClick();
        Screens.settle(2000);
        ListView departures = activity.findViewById(R.id.swipe_content_frame).findViewById(R.id.list);
        assertTrue(departures.isShown() && departures.getAdapter().getCount() > 0);
        activity.onBackPressed();
        Screens.settle(1000);

        // After typing "h" then "a", four suggestions must appear in exactly this order; all four
        // contain "ha" without regard to case, two do not start with it, and the order is the
        // app's own, not alphabetical.
        CustomSearchField search = activity.findViewById(R.id.editTextSearch);
        search.performClick();
        search.append("h");
        search.append("a");
        Screens.settle(2000);
        ListView suggestions = activity.findViewById(R.id.list_autocomplete);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < suggestions.getCount(); i++) names.add(((Point) suggestions.getItemAtPosition(i)).getName());
        assertEquals(Arrays.asList("Haga", "Herrhagen", "Hamngatan 20", "Ishallen"), names);
        // Clicks the third row, Hamngatan 20, giving its child view, position 2 and id 2; the
        // panel title must then show that point.
        suggestions.performItemClick(suggestions.getChildAt(2), 2, 2);
        Screens.settle(1000);
        assertEquals("Hamngatan 20", text(activity, R.id.title));

        // A long click adds a Chosen point marker at exactly the clicked position, so there is one
        // more marker than there are stops.
        map.longClick(new LatLng(59.376, 13.495));
        Screens.settle(1000);
        assertEquals("Chosen point", text(activity, R.id.title));
        assertEquals(new LatLng(59.376, 13.495), marker(map, "Chosen point").getPosition());
        assertEquals(stops.size() + 1, map.getMarkers().size());

        // Reopening a stop's panel and pressing From must copy the stop name into the planner's
        // From field.
        map.clickMarker(marker(map, "Haga"));
        Screens.settle(1000);
        activity.findViewById(R.id.live_map_from_btn).performClick();
        Screens.settle(1000);
        assertEquals("Haga", text(activity, R.id.editTextFrom));
    }

    /** A stop's lines come comma-separated, as a traffic event's do, so a two-digit line stays one line. */
    @Test
    public void aStopsTwoDigitLineIsOneLine() throws Exception {
        AllPointsParser parser = new AllPointsParser();
        parser.setRawData("2024\u001e1\u001eVåxnäs\u001e1007\u001e6584000\u001e1368000\u001e3,12\u001e0\u001e");
        assertArrayEquals(new int[] {3, 12}, parser.parseResponseObject().getParsedList().get(0).getLinesPassing());
    }

    /** Without a connection the first fetch fails: no stops, the list button still works, and the next start asks again. */
    @Test
    public void failedFirstFetchCachesNothingSoTheNextStartShowsTheStops() throws Exception {
        // The active NetworkInfo is kept before it is cleared, so the same object can be restored
        // for the second start.
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        // With no active network the first start must show no markers at all.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        MainActivity offline = start();
        assertEquals(0, map(offline).getMarkers().size());
        // The list button must still put StartLiveListsFragment in content_frame although the map
        // is empty.
        offline.findViewById(R.id.action_live_list).performClick();
        Screens.settle(1000);
        assertTrue(offline.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof StartLiveListsFragment);

        // After the network is restored, a new activity must show every stop, which the test takes
        // to mean that the failed fetch left nothing cached.
        shadowOf(connectivity).setActiveNetworkInfo(network);
        assertEquals(stopsInData().size(), map(start()).getMarkers().size());
    }

    private static MainActivity start() {
        // setup() takes the activity through create, start, resume and visible, and the
        // SHOW_VIEW_ACTION extra picks the start view that map() then looks for in content_frame.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, new Intent().putExtra(MainActivity.SHOW_VIEW_ACTION, 0)).setup().get();
        Screens.settle(3000);
        return activity;
    }

    private static GoogleMap map(MainActivity activity) {
        // The live fragment sits in the activity's content_frame and keeps its SupportMapFragment
        // in a content_frame of its own child fragment manager, so the same id is looked up at two
        // levels.
        Fragment live = activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        // A one-element array lets the anonymous callback hand the map back, because a local
        // captured by an inner class must be effectively final.
        final GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) live.getChildFragmentManager().findFragmentById(R.id.content_frame)).getExtendedMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                map[0] = googleMap;
            }
        });
        // The callback may run later, so the helper settles before reading; if it still has not
        // run, null is returned.
        Screens.settle(50);
        return map[0];
    }

    private static Marker marker(GoogleMap map, String name) {
        // Linear search by Point name: with repeated names the first marker wins, and with no
        // match the test fails with an AssertionError naming the stop.
        for (Marker marker : map.getMarkers()) if (((Point) marker.getData()).getName().equals(name)) return marker;
        throw new AssertionError("no marker " + name);
    }

    private static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The stand-in server's stops: name to WGS84 latitude and longitude. */
    static Map<String, double[]> stopsInData() throws Exception {
        // The file is read relative to the working directory; each line splits on spaces into at
        // most five fields, so a stop name with spaces stays whole in the fifth. A line "stop x
        // 59.38 13.50 Stora torget" gives Stora torget mapped to {59.38, 13.50}; the second field
        // is not read, and a later line with the same name replaces an earlier one.
        Map<String, double[]> stops = new HashMap<>();
        for (String line : Files.readAllLines(Paths.get("stubs/server/backend-data.txt"), StandardCharsets.UTF_8)) {
            String[] f = line.split(" ", 5);
            if (f[0].equals("stop")) stops.put(f[4], new double[] {Double.parseDouble(f[2]), Double.parseDouble(f[3])});
        }
        return stops;
    }
}

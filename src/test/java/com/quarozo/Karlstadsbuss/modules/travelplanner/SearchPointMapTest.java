/*
 * Robolectric tests of choosing planner points on a map. The first test opens SearchPointActivity
 * from the planner's From field and taps the marker named Stora torget among the seven shown. It
 * presses Choose and passes the picker's result back to the planner. It then repeats this for the
 * To field with a long-pressed point, which adds an eighth marker. The second test recreates the
 * picker while the map shows and checks that Choose still returns fromStopClicked false. The
 * helpers openMap, choose and map open the picker's map, return its result, and fetch the map
 * object.
 */
package com.quarozo.Karlstadsbuss.modules.travelplanner;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.app.Fragment;
import android.widget.TextView;

import com.androidmapsextensions.GoogleMap;
import com.androidmapsextensions.Marker;
import com.androidmapsextensions.OnMapReadyCallback;
import com.androidmapsextensions.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.quarozo.Karlstadsbuss.MainActivity;
import com.quarozo.Karlstadsbuss.R;
import com.quarozo.Karlstadsbuss.Screens;
import com.quarozo.Karlstadsbuss.core.allpoints.Point;
import com.quarozo.Karlstadsbuss.core.constants.CoreConstants;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

/** T4: picking the planner's from and to points on the map ("Choose on map"). */
@RunWith(RobolectricTestRunner.class)
public class SearchPointMapTest {

    @Before
    public void backEnd() throws Exception {
        Screens.freshStart();
    }

    @Test
    public void chosenStopAndLongPressedPointReturnToThePlannersFields() throws Exception {
        MainActivity planner = Robolectric.buildActivity(MainActivity.class, new Intent().putExtra(MainActivity.SHOW_VIEW_ACTION, 1)).setup().get();
        Screens.settle(2000);

        SearchPointActivity picker = openMap(planner, R.id.editTextFrom);
        GoogleMap map = map(picker);
        // The map must start with seven markers; each marker whose Point is named Stora torget is
        // clicked, and the picker's title must then show that name.
        assertEquals(7, map.getMarkers().size());
        for (Marker marker : map.getMarkers()) {
            if (((Point) marker.getData()).getName().equals("Stora torget")) map.clickMarker(marker);
        }
        Screens.settle(1000);
        assertEquals("Stora torget", ((TextView) picker.findViewById(R.id.title)).getText().toString());
        choose(planner, picker);
        assertEquals("Stora torget", ((TextView) planner.findViewById(R.id.editTextFrom)).getText().toString());
        // The reply's timestamp (its second record) is kept with the stops.
        SharedPreferences prefs = CoreConstants.getPrefs();
        assertEquals(prefs.getString("busStopsResponseCacheRawData", "").split("\u001e")[1], prefs.getString("busStopsResponseCacheTimestamp", ""));

        picker = openMap(planner, R.id.editTextTo);
        map = map(picker);
        // A long press adds one marker, raising the count from seven to eight; Choose then fills
        // the To field with the text Chosen point.
        map.longClick(new LatLng(59.376, 13.495));
        Screens.settle(1000);
        assertEquals(8, map.getMarkers().size());
        choose(planner, picker);
        assertEquals("Chosen point", ((TextView) planner.findViewById(R.id.editTextTo)).getText().toString());
    }

    /** Turned while the map shows, the picker keeps the map, and Choose still fills the field it was opened for. */
    @Test
    public void theMapOutlivesATurnOfTheScreen() throws Exception {
        // The picker is built on its own with fromStopClicked false, so no planner takes part; the
        // extra is later read with default true, so a missing extra fails the assertion.
        ActivityController<SearchPointActivity> picker = Robolectric.buildActivity(SearchPointActivity.class,
                new Intent().putExtra("fromStopClicked", false)).setup();
        Screens.settle(1000);
        picker.get().findViewById(R.id.chooseOnMapView).performClick();
        Screens.settle(2000);
        // recreate replaces the activity, so every later picker.get() refers to the new instance
        // and map(...) looks its map up again.
        picker.recreate();
        Screens.settle(2000);
        map(picker.get()).longClick(new LatLng(59.376, 13.495));
        Screens.settle(1000);
        picker.get().findViewById(R.id.map_choose_btn).performClick();
        Screens.settle(500);
        assertFalse(shadowOf(picker.get()).getResultIntent().getBooleanExtra("fromStopClicked", true));
    }

    /**
     * Clicking the field starts the picker, which is cast from Screens.current; its
     * chooseOnMapView then switches it to the map.
     */
    private static SearchPointActivity openMap(MainActivity planner, int field) throws Exception {
        planner.findViewById(field).performClick();
        Screens.settle(500);
        SearchPointActivity picker = (SearchPointActivity) Screens.current(planner);
        picker.findViewById(R.id.chooseOnMapView).performClick();
        Screens.settle(2000);
        return picker;
    }

    /** Taps Choose; the system hands the picker's result back to the planner. */
    private static void choose(MainActivity planner, Activity picker) {
        picker.findViewById(R.id.map_choose_btn).performClick();
        Screens.settle(500);
        // The picker's result code and intent are handed to the planner through receiveResult, as
        // if returned for a request naming SearchPointActivity.
        shadowOf(planner).receiveResult(new Intent(planner, SearchPointActivity.class), shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        Screens.settle(1000);
    }

    private static GoogleMap map(SearchPointActivity picker) {
        // The map sits two levels deep: the fragment in the picker's content_frame holds, in its
        // own child fragment manager, a SupportMapFragment under the same id.
        Fragment fragment = picker.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        // The one-element array lets the anonymous callback store the map; if the callback has not
        // run by return, map returns null.
        final GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) fragment.getChildFragmentManager().findFragmentById(R.id.content_frame)).getExtendedMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                map[0] = googleMap;
            }
        });
        Screens.settle(50);
        return map[0];
    }
}

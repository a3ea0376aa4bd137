/*
 * Checks a first start after Screens.freshStart: the fragment tagged "AddedFromMenu" is the live
 * map, and tapping the navigation icon opens the start-side drawer, whose list holds ten entries.
 */
package com.quarozo.Karlstadsbuss;

import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import com.quarozo.Karlstadsbuss.modules.live.map.LiveMapFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** S1 and S2: the app starts on its start view; the menu drawer lists the ten entries. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Before
    public void backEnd() throws Exception {
        Screens.freshStart();
    }

    @Test
    public void startsOnLiveMapAndMenuIconOpensTheDrawer() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Screens.settle(2000);
        // With no stored start view, the live map is the one shown.
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("AddedFromMenu") instanceof LiveMapFragment);

        Screens.tapNavigationIcon(activity);
        Screens.settle(1000);
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        assertTrue(drawer.isDrawerOpen(GravityCompat.START));
        ListView entries = activity.findViewById(R.id.left_drawer);
        // Counts adapter items, not child views, so rows scrolled out of sight are counted as
        // well.
        assertEquals(10, entries.getAdapter().getCount());
    }
}

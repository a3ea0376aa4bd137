package com.quarozo.Karlstadsbuss.modules.live.list;

import android.content.Intent;
import android.support.v7.widget.Toolbar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

import com.quarozo.Karlstadsbuss.MainActivity;
import com.quarozo.Karlstadsbuss.R;
import com.quarozo.Karlstadsbuss.Screens;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ExploreLists {
    @Test
    @org.robolectric.annotation.Config(qualifiers = "sv")
    public void l2() throws Exception {
        Screens.backEnd();
        java.lang.reflect.Field f = com.quarozo.Karlstadsbuss.core.utils.LocationHandler.class.getDeclaredField("instance");
        f.setAccessible(true);
        f.set(null, null);
        android.app.Application app = org.robolectric.RuntimeEnvironment.getApplication();
        org.robolectric.Shadows.shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION);
        android.location.Location loc = new android.location.Location(android.location.LocationManager.NETWORK_PROVIDER);
        loc.setLatitude(59.3745); loc.setLongitude(13.5020);
        org.robolectric.Shadows.shadowOf((android.location.LocationManager) app.getSystemService(android.content.Context.LOCATION_SERVICE)).setLastKnownLocation(android.location.LocationManager.NETWORK_PROVIDER, loc);
        Intent intent = new Intent(Intent.ACTION_MAIN).putExtra(MainActivity.SHOW_VIEW_ACTION, 0);
        MainActivity a = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        Screens.settle(2000);
        Toolbar toolbar = a.findViewById(R.id.toolbar);
        toolbar.getMenu().performIdentifierAction(R.id.action_live_list, 0);
        Screens.settle(3000);
        android.support.v4.view.ViewPager pager = a.findViewById(R.id.pager);
        pager.setCurrentItem(1);
        Screens.settle(1500);
        System.out.println("NEAR " + Screens.texts(pager.getChildAt(1)) + Screens.texts(pager));
        Screens.png(a, new File("/tmp/lists/l2.png"));
        pager.setCurrentItem(2);
        Screens.settle(1500);
        Screens.png(a, new File("/tmp/lists/l3.png"));
    }

    @Test
    public void l1() throws Exception {
        Screens.backEnd();
        Intent intent = new Intent(Intent.ACTION_MAIN).putExtra(MainActivity.SHOW_VIEW_ACTION, 0);
        MainActivity a = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        Screens.settle(2000);
        Toolbar toolbar = a.findViewById(R.id.toolbar);
        System.out.println("item " + toolbar.getMenu().findItem(R.id.action_live_list));
        toolbar.getMenu().performIdentifierAction(R.id.action_live_list, 0);
        Screens.settle(3000);
        System.out.println("TEXTS " + Screens.texts(a.getWindow().getDecorView()));
        Screens.png(a, new File("/tmp/lists/l1.png"));
        android.widget.EditText search = a.findViewById(R.id.editTextSearch);
        search.setText("sta");
        Screens.settle(500);
        android.widget.ListView list = a.findViewById(R.id.indexedList);
        System.out.println("FILTERED " + Screens.texts(list));
        list.getChildAt(0).findViewById(R.id.favoriteIcon).performClick();
        Screens.settle(1000);
        System.out.println("FAV " + com.quarozo.Karlstadsbuss.core.allpoints.PointHistory.containsFavoritePoint(list.getAdapter().getItem(0) instanceof com.quarozo.Karlstadsbuss.core.allpoints.Point ? (com.quarozo.Karlstadsbuss.core.allpoints.Point) list.getAdapter().getItem(0) : null));
        Screens.png(a, new File("/tmp/lists/l1b.png"));
        list.performItemClick(list.getChildAt(0), 0, 0);
        Screens.settle(3000);
        System.out.println("DEPS " + Screens.texts(a.getWindow().getDecorView()));
        Screens.png(a, new File("/tmp/lists/l4.png"));
        android.widget.ListView deps = a.findViewById(R.id.list);
        deps.performItemClick(deps.getChildAt(1), 1, 1);
        Screens.settle(3000);
        System.out.println("TRIP " + Screens.texts(a.getWindow().getDecorView()));
        Screens.png(a, new File("/tmp/lists/l5.png"));
        a.findViewById(R.id.warningLayout).performClick();
        Screens.settle(500);
        for (String n : android.view.WindowManagerGlobal.getInstance().getViewRootNames()) System.out.println("WIN " + n + " " + Screens.texts(android.view.WindowManagerGlobal.getInstance().getRootView(n)));
        org.robolectric.shadows.ShadowDialog.getLatestDialog().dismiss();
        a.onBackPressed();
        Screens.settle(1000);
        a.onBackPressed();
        Screens.settle(1000);
        System.out.println("BACK " + Screens.texts(a.getWindow().getDecorView()));
        android.support.v4.view.ViewPager pager = a.findViewById(R.id.pager);
        pager.setCurrentItem(2);
        Screens.settle(1500);
        android.widget.ListView recent = (android.widget.ListView) pager.findViewWithTag("x");
        Screens.png(a, new File("/tmp/lists/l3.png"));
        System.out.println("RECENT " + Screens.texts(a.getWindow().getDecorView()));
    }
}

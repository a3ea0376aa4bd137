/*
 * Robolectric tests of the traffic information screen. The first test starts MainActivity with
 * SHOW_VIEW_ACTION 8 and collects the expandable list of every child fragment of the fragment
 * tagged "AddedFromMenu". It checks the single notice in the first tab, clicks the second tab
 * title, and checks that tab's notice, both through expectNotice. The second test builds a
 * TrafficInfo directly and checks that it reports itself inactive when its two time arguments are
 * null. The @Before method calls Screens.freshStart before every test.
 */
package com.quarozo.Karlstadsbuss.modules.trafficinfo;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import com.quarozo.Karlstadsbuss.MainActivity;
import com.quarozo.Karlstadsbuss.R;
import com.quarozo.Karlstadsbuss.Screens;
import com.quarozo.Karlstadsbuss.core.trafficinfo.TrafficInfo;

import se.cytatia.resourceutil.DeviationIcon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

/** L8: the traffic information screen from the menu, with its Current and Future tabs. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TrafficInfoTest {

    /**
     * Runs before each test, so every test starts from what Screens.freshStart sets up rather than
     * from what an earlier test left behind.
     */
    @Before
    public void backEnd() throws Exception {
        Screens.freshStart();
    }

    @Test
    public void currentAndUpcomingNoticesShowPriorityDatesDescriptionAndLines() throws Exception {
        Intent intent = new Intent(Intent.ACTION_MAIN).putExtra(MainActivity.SHOW_VIEW_ACTION, 8);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        Screens.settle(3000);
        List<ExpandableListView> tabs = new ArrayList<>();
        // Both lists are gathered once, before any tab switch, in the child fragment manager's
        // order; the test then treats index 0 as the Current tab and index 1 as the Future tab.
        for (Fragment f : activity.getSupportFragmentManager().findFragmentByTag("AddedFromMenu").getChildFragmentManager().getFragments()) {
            tabs.add(f.getView().findViewById(R.id.expandableListViewTrafficInformation));
        }

        // The first notice runs from yesterday to tomorrow and spans today, so it is expected
        // under the first tab; the second runs three to four days ahead and is expected only under
        // the second.
        expectNotice(tabs.get(0), "Roadworks at Stora torget", day(-1) + " - " + day(1), 2,
                "Lines 1 and 2 stop at a temporary stop on Tingvallagatan.", 2);
        // The tab titles are the children of indicator_tabs' first child; clicking the second
        // title must move the ViewPager to item 1.
        ViewGroup titles = (ViewGroup) ((ViewGroup) activity.findViewById(R.id.indicator_tabs)).getChildAt(0);
        titles.getChildAt(1).performClick();
        Screens.settle(1000);
        assertEquals(1, ((ViewPager) activity.findViewById(R.id.pager)).getCurrentItem());
        expectNotice(tabs.get(1), "Match at the ice hall", day(3) + " - " + day(4), 1,
                "Line 3 may be delayed around Tingvalla in the evening.", 1);
    }

    /** A notice whose times the parser could not read is not current, instead of failing the screen. */
    @Test
    public void aNoticeWithoutTimesIsNotCurrent() {
        assertFalse(new TrafficInfo(1, new int[0], null, null, "Roadworks", "", 1).isActive());
    }

    /** The tab's one notice: title, dates and priority icon; tapped open, its description and line icons. */
    private static void expectNotice(ExpandableListView list, String title, String dates, int prio, String text, int lines) {
        // Exactly one group is required, so child 0 of the list is that group's row, and its texts
        // must be the title and the date range, in that order.
        assertEquals(1, list.getExpandableListAdapter().getGroupCount());
        View group = list.getChildAt(0);
        assertEquals(List.of(title, dates), Screens.texts(group));
        // The icon is matched by the resource id its drawable was created from, which must be
        // DeviationIcon's large icon for prio.
        assertEquals(DeviationIcon.getPrioResourceLarge(prio),
                shadowOf(((ImageView) group.findViewById(R.id.imageViewDeviationIcon)).getDrawable()).getCreatedFromResId());
        // Clicking the group expands it, so list child 1 is then its child row: the description
        // and one GridLayout child per passing line.
        list.performItemClick(group, 0, list.getItemIdAtPosition(0));
        Screens.settle(500);
        View child = list.getChildAt(1);
        assertEquals(List.of(text), Screens.texts(child));
        assertEquals(lines, ((GridLayout) child.findViewById(R.id.container_passing_lines)).getChildCount());
    }

    private static String day(int fromToday) {
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_MONTH, fromToday);
        // Uses the default time zone and the yyyy-MM-dd pattern, so fromToday -1 gives yesterday's
        // date in the same form as the expected date range.
        return new SimpleDateFormat("yyyy-MM-dd").format(day.getTime());
    }
}

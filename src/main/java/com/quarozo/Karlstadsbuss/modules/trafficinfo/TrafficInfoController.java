/*
 * Builds a two-tab pager of current and future traffic notices and keeps both tabs filled as data
 * arrives. The constructor splits the activity's cached list by isActive, builds the pager, then
 * registers itself with the activity's TrafficInfoHandler and requests a fresh fetch. Results come
 * back through onTrafficInfoRetrieved or onTrafficInfoCallFail. currentInfos and futureInfos hold
 * the latest split, and the failure path shows them again. The pager fragment's activity must be a
 * KBCoreActivity.
 */
package com.quarozo.Karlstadsbuss.modules.trafficinfo;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewCompat;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.quarozo.Karlstadsbuss.MainActivity;
import com.quarozo.Karlstadsbuss.R;
import com.quarozo.Karlstadsbuss.core.KBCoreActivity;
import com.quarozo.Karlstadsbuss.core.fragments.KBCoreSupportFragment;
import com.quarozo.Karlstadsbuss.core.trafficinfo.TrafficInfo;
import com.quarozo.Karlstadsbuss.core.trafficinfo.TrafficInfoHandler;
import com.quarozo.Karlstadsbuss.core.views.KBRelativeLayout;
import com.viewpagerindicator.TabPageIndicator;

import java.util.ArrayList;

import se.cytatia.bim.http.SHError;
import se.cytatia.resourceutil.FontUtils;

public class TrafficInfoController implements TrafficInfoHandler.DataRetrievedListener {
    private final boolean showMenuLogo;
    private final KBRelativeLayout layout;
    private final TrafficInfoPagerFragment pagerFragment;
    private TrafficInfoFragment currentFragment;
    private TrafficInfoFragment futureFragment;
    private ArrayList<KBCoreSupportFragment> fragments = new ArrayList<>();
    private ArrayList<TrafficInfo> currentInfos;
    private ArrayList<TrafficInfo> futureInfos;

    TrafficInfoController(final TrafficInfoPagerFragment pagerFragment, final KBRelativeLayout layout, final boolean showMenuLogo) {
        this.pagerFragment = pagerFragment;
        this.layout = layout;
        this.showMenuLogo = showMenuLogo;

        ArrayList<TrafficInfo> trafficInfos = ((KBCoreActivity) pagerFragment.getActivity()).getTrafficInfoList();
        // The cached list is split at once, so a failed fetch still has the earlier data to show.
        partitionByActive(trafficInfos);

        // The pager and both tab fragments must exist before the listener is registered, because
        // the callbacks call setupView on them.
        setupPager();

        ((KBCoreActivity) pagerFragment.getActivity()).getTrafficInfoHandler().setDataRetrievedListener(this);
        ((KBCoreActivity) pagerFragment.getActivity()).fetchTrafficInfo();
    }

    /**
     * Both lists are rebuilt on every call, so an earlier split is dropped; each notice goes to
     * exactly one list.
     */
    private void partitionByActive(ArrayList<TrafficInfo> trafficInfos) {
        currentInfos = new ArrayList<>();
        futureInfos = new ArrayList<>();

        for (TrafficInfo trafficInfo : trafficInfos) {
            if (trafficInfo.isActive()) {
                currentInfos.add(trafficInfo);
            } else {
                futureInfos.add(trafficInfo);
            }
        }
    }

    private void setupPager() {
        ViewPager pager = (ViewPager) layout.findViewById(R.id.pager);
        // A limit of 2 keeps both pages alive while the user swipes between them.
        pager.setOffscreenPageLimit(2);
        pager.setPageMargin(10);

        currentFragment = TrafficInfoFragment.newInstance(R.string.traffic_info_no_data_body_current, showMenuLogo);
        futureFragment = TrafficInfoFragment.newInstance(R.string.traffic_info_no_data_body_future, showMenuLogo);
        // The order here must match the titles in the adapter: index 0 is current, index 1 is
        // future.
        fragments.add(currentFragment);
        fragments.add(futureFragment);

        // The child fragment manager is used because the pages are nested inside pagerFragment.
        final FragmentManager fm = pagerFragment.getChildFragmentManager();
        final TrafficInfoPagerAdapter mAdapter = new TrafficInfoPagerAdapter(fm);
        pager.setAdapter(mAdapter);

        final TabPageIndicator tabIndicator = (TabPageIndicator) layout.findViewById(R.id.indicator_tabs);
        ViewCompat.setElevation(tabIndicator, pagerFragment.getResources().getDimension(R.dimen.view_elevation));
        tabIndicator.setViewPager(pager);

        // The indicator's first child holds one view per tab. This runs after setViewPager, which
        // creates the tabs, so that each tab TextView gets the custom font.
        ViewGroup vg = (ViewGroup) tabIndicator.getChildAt(0);
        int tabChildCount = vg.getChildCount();
        for (int i = 0; i < tabChildCount; i++) {
            View tabTextView = vg.getChildAt(i);
            if (tabTextView instanceof TextView) {
                final TextView tabText = (TextView) tabTextView;
                tabText.setTypeface(FontUtils.getFGBook(pagerFragment.getActivity()));
            }
        }
    }

    private void refreshViews(ArrayList<TrafficInfo> trafficInfos) {
        partitionByActive(trafficInfos);
        currentFragment.setupView(currentInfos);
        futureFragment.setupView(futureInfos);
    }

    @Override
    public void onTrafficInfoRetrieved(final ArrayList<TrafficInfo> info) {
        // The callback can arrive after the fragment has been detached; with no activity the
        // update is skipped.
        if (pagerFragment.getActivity() != null) {
            refreshViews(info);
        }
    }

    @Override
    public void onTrafficInfoCallFail(final SHError error) {
        if (pagerFragment.getActivity() != null) {
            ((MainActivity) pagerFragment.getActivity()).showErrorDialogFragment(error, false);
            // After the error dialog, both tabs show the last split so their progress bars are
            // replaced.
            currentFragment.setupView(currentInfos);
            futureFragment.setupView(futureInfos);
        }
    }

    /**
     * getCount comes from titles, which is 2, and getItem uses the same index into fragments, so
     * the two arrays must stay the same length.
     */
    class TrafficInfoPagerAdapter extends FragmentPagerAdapter {

        private String[] titles;

        TrafficInfoPagerAdapter(final FragmentManager fm) {
            super(fm);
            titles = new String[]{
                    pagerFragment.getString(R.string.traffic_info_tab_current),
                    pagerFragment.getString(R.string.traffic_info_tab_future)

            };

        }

        @Override
        public Fragment getItem(final int pos) {
            return fragments.get(pos);
        }

        @Override
        public CharSequence getPageTitle(final int pos) {
            return titles[pos];
        }

        @Override
        public int getCount() {
            return titles.length;
        }

    }
}

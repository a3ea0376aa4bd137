/*
 * Shows bus stops in three swipeable tabs: all stops, stops close to me, and recent locations. It
 * fills the first two tabs with points from a local cache or from the server. onCreateView builds
 * the pager and the tab fragments once. onActivityCreated then builds the CacheClient from the raw
 * response kept in shared preferences and starts loadData. A valid cache is shown first and then
 * checked against the server. Otherwise the full list is requested, and each successful result
 * goes through showPoints. Selecting a page switches the toolbar title and search bar and logs an
 * analytics event.
 */
package com.quarozo.Karlstadsbuss.modules.live.list;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewCompat;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.quarozo.Karlstadsbuss.App;
import com.quarozo.Karlstadsbuss.MainActivity;
import com.quarozo.Karlstadsbuss.R;
import com.quarozo.Karlstadsbuss.core.allpoints.AllPointsParser;
import com.quarozo.Karlstadsbuss.core.allpoints.Point;
import com.quarozo.Karlstadsbuss.core.fragments.KBCoreSupportFragment;
import com.quarozo.Karlstadsbuss.core.http.CacheClient;
import com.quarozo.Karlstadsbuss.core.http.Communicator;
import com.quarozo.Karlstadsbuss.core.http.CommunicatorParams;
import com.quarozo.Karlstadsbuss.core.http.OnCacheFetchedListener;
import com.quarozo.Karlstadsbuss.core.http.OnResponseListener;
import com.quarozo.Karlstadsbuss.core.http.Response;
import com.quarozo.Karlstadsbuss.core.http.ResponseHandler;
import com.quarozo.Karlstadsbuss.modules.live.list.allstops.AlphabeticalListFragment;
import com.quarozo.Karlstadsbuss.modules.live.list.closetome.ClosestToMeListFragment;
import com.quarozo.Karlstadsbuss.modules.live.list.recent.RecentListFragment;
import com.viewpagerindicator.TabPageIndicator;

import java.util.ArrayList;
import java.util.HashMap;

import se.cytatia.bim.ToolbarFragmentActivity;
import se.cytatia.bim.http.SHError;
import se.cytatia.kbcore.utils.DeviceUtils;
import se.cytatia.resourceutil.FabricEventConstants;
import se.cytatia.resourceutil.FontUtils;

/**
 * Acts as the pager's page listener, the cache's fetch listener and the server response listener,
 * so all three kinds of result come back to this one instance.
 */
public class StartLiveListsFragment extends KBCoreSupportFragment implements ViewPager.OnPageChangeListener,
        OnCacheFetchedListener<Point>,
        OnResponseListener<Point> {

    /**
     * The three tab fragments are created in setupViews; their order in the fragments list fixes
     * their pager positions 0, 1 and 2.
     */
    private AlphabeticalListFragment allStopsFragment;
    private ClosestToMeListFragment closeToMeFragment;
    private RecentListFragment recentFragment;
    private ViewPager pager;
    private CacheClient<Point> cache;
    /**
     * The index in this list is the pager position; the adapter returns these same instances,
     * which showPoints relies on.
     */
    private java.util.ArrayList<KBCoreSupportFragment> fragments = new ArrayList<>();
    /**
     * Kept across view recreation so the layout and the pager are built only once per fragment
     * instance.
     */
    private View rootView;
    /**
     * Handed to the CacheClient; showPoints later reads its timestamp.
     */
    private AllPointsParser parser;
    /**
     * True when preferences held no raw response when the activity was created.
     */
    private boolean cacheEmpty;

    public static StartLiveListsFragment newInstance() {
        StartLiveListsFragment fragment = new StartLiveListsFragment();

        FabricEventConstants.triggerFabricLoggingEvent(FabricEventConstants.ANSWER_CATEGORY_LIVE_TYPE_LIST);

        return fragment;
    }

    @Override
    protected int logoResId() {
        return R.drawable.ic_back;
    }

    @Override
    protected String toolbarTitle() {
        // Reads the pager, so this works only after setupViews has run.
        int pos = pager.getCurrentItem();
        if (pos == 0) {
            return getString(R.string.empty_string);
        }
        else {
            return getString(R.string.drawer_live);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.activity_lists, container, false);

            setupViews();

        } else {
            // On reattach the old view is reused, so the title and search bar for the current page
            // are applied again by hand.
            int pos = pager.getCurrentItem();
            onPageSelected(pos);
        }

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        SharedPreferences prefs = App.getInstance().getPrefs();

        parser = new AllPointsParser();

        // An absent key and a stored empty value both count as no cached data and set cacheEmpty.
        String rawData = prefs.getString("busStopsResponseCache" + "RawData", "");
        if (rawData.equals("")) {
            cacheEmpty = true;
            rawData = "";
        }
        cache = new CacheClient<>(getActivity(), "busStopsResponseCache", this, parser, rawData);

        // onActivityCreated runs after onCreateView, so rootView and the tab fragments exist
        // before any result reaches showPoints.
        loadData();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case android.R.id.home:
                getActivity().onBackPressed();
                return true;
        }
        return false;
    }

    private void loadData() {
        if (cache.hasValidCachedData()) {
            cache.execute();
        } else {
            fetchFromServer();
        }
    }

    /**
     * Task code trace: no valid cache gives 1, a full request. A valid cache that is not empty
     * gives 2, a timestamp check. A valid cache while cacheEmpty is set returns without sending
     * anything.
     */
    private void fetchFromServer() {
        // 1 requests all points, 2 only checks the timestamp
        int taskCode = 1;
        if (cache.hasValidCachedData()) {
            if (cacheEmpty) {
                return;
            } else {
                taskCode = 2;
            }
        }

        HashMap<String, String> values = new HashMap<>();
        // Sends the last saved timestamp, so the server can compare it with its own data.
        values.put("", cache.getSavedTimestamp());
        CommunicatorParams params = new CommunicatorParams("", values);

        // The server response gets its own parser instance, while showPoints reads the timestamp
        // from the field parser given to the cache.
        ResponseHandler<Point> handler = new ResponseHandler<>(this, new AllPointsParser(), taskCode);

        Communicator.getInstance().sendServerQuestion(getActivity(), params, handler);
    }

    /**
     * Hides the spinner, stores the timestamp and gives each list tab a separate copy of the
     * points. A tab that reorders or filters its list then leaves the other tab unchanged. The
     * recent tab receives no points here.
     */
    private void showPoints(ArrayList<Point> points) {
        rootView.findViewById(R.id.progressBar).setVisibility(View.GONE);

        if (parser != null) {
            cache.saveTimestamp(parser.getTimestamp());
        }

        if (cacheEmpty) {
            cache.sendToCache("");
        }

        ArrayList<Point> copy1 = new ArrayList<>();
        ArrayList<Point> copy2 = new ArrayList<>();

        copy1.addAll(points);
        copy2.addAll(points);

        allStopsFragment.setupListView(copy1);
        closeToMeFragment.setupListView(copy2);
    }

    /**
     * An empty parsed list is ignored, so the spinner stays visible and the stored raw data is not
     * overwritten.
     */
    @Override
    public void onDataSuccess(Response<Point> response) {
        if (response.getParsedList().size() != 0) {
            showPoints(response.getParsedList());
            cache.sendToCache(response.getRawData());
        }
    }

    @Override
    public void onDataFailure(SHError shError) {
        rootView.findViewById(R.id.progressBar).setVisibility(View.GONE);
        ((MainActivity) getActivity()).showErrorDialogFragment(shError, true);
    }

    /**
     * Cached points appear first; the following server call then either checks the timestamp or
     * returns early, as traced in fetchFromServer.
     */
    @Override
    public void onCachedDataFetched(Response<Point> response) {
        showPoints(response.getParsedList());
        fetchFromServer();
    }

    private void setupViews() {
        pager = (ViewPager) rootView.findViewById(R.id.pager);
        // A limit of 3 covers all three pages, so every tab fragment stays alive while the user
        // swipes.
        pager.setOffscreenPageLimit(3);
        pager.setPageMargin(10);

        allStopsFragment = new AlphabeticalListFragment();
        closeToMeFragment = new ClosestToMeListFragment();
        recentFragment = new RecentListFragment();

        fragments.add(allStopsFragment);
        fragments.add(closeToMeFragment);
        fragments.add(recentFragment);

        FragmentManager fragmentManager = getChildFragmentManager();
        ListPagerAdapter adapter = new ListPagerAdapter(fragmentManager);
        pager.setAdapter(adapter);

        TabPageIndicator indicator = (TabPageIndicator) rootView.findViewById(R.id.indicator_tabs);
        indicator.setViewPager(pager);

        ViewCompat.setElevation(indicator, getResources().getDimension(R.dimen.view_elevation));

        // Change the typeface for the indicator tabs
        ViewGroup tabStripGroup = (ViewGroup) indicator.getChildAt(0);
        int childCount = tabStripGroup.getChildCount();
        for (int i = 0; i < childCount; ++i) {
            View tabView = tabStripGroup.getChildAt(i);

            if (tabView instanceof TextView) {
                TextView textView = (TextView) tabView;
                textView.setTypeface(FontUtils.getFGBook(getContext()));
            }
        }

        // The listener goes on the indicator because the indicator registers itself on the pager
        // and forwards page events to this fragment.
        indicator.setOnPageChangeListener(this);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        DeviceUtils.hideKeyboard(getActivity());

        // Only the all-stops tab uses the search bar; it gets an empty title and is told to
        // refresh its list.
        if (position == 0) {
            setTitle("");
            showSearchActionBar();

            allStopsFragment.onListChanged();
        } else {
            setTitle(R.string.drawer_live);
            hideSearchActionBar();
        }

        // Logs a separate analytics category for each tab position; any other position logs
        // nothing.
        if (position == 0) {
            FabricEventConstants.triggerFabricLoggingEvent(FabricEventConstants.ANSWER_CATEGORY_LIVE_TYPE_LIST);
        } else if (position == 1) {
            FabricEventConstants.triggerFabricLoggingEvent(FabricEventConstants.ANSWER_CATEGORY_LIVE_TYPE_CLOSE_TO_ME);
        } else if (position == 2) {
            FabricEventConstants.triggerFabricLoggingEvent(FabricEventConstants.ANSWER_CATEGORY_LIVE_TYPE_FAVORITES);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    private void showSearchActionBar() {
        // Requires the host activity to be a ToolbarFragmentActivity, or the cast throws.
        ToolbarFragmentActivity parent = (ToolbarFragmentActivity) getActivity();
        parent.showCustomActionBarWithSearchBar();
    }

    private void hideSearchActionBar() {
        ToolbarFragmentActivity parent = (ToolbarFragmentActivity) getActivity();
        parent.hideCustomActionBar();
    }

    class ListPagerAdapter extends FragmentStatePagerAdapter {

        /**
         * Titles must stay in the same order and count as the fragments list, because getCount
         * uses this array while getItem indexes the list.
         */
        private String[] titles = {getString(R.string.tab_all_bus_stops),
                getString(R.string.tab_close_to_me_bus_stops),
                getString(R.string.tab_recent_locations)};

        public ListPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            return fragments.get(position);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return titles[position];
        }

        @Override
        public int getCount() {
            return titles.length;
        }
    }
}

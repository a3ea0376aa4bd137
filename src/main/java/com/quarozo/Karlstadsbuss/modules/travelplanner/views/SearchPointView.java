/*
 * Search screen where a text field runs an online search over stations, addresses and points of
 * interest, shown in a results list. An empty field shows instead a history list of favorites and
 * recents, plus "my position" and "choose on map" entries. Typing swaps `searchingLayout` and
 * `emptyLayout`, and a tap picks from whichever list is visible and hands the `Point` to the
 * `ViewListener`. `setList` rebuilds the history and reruns `setupSearchView` with the field
 * stored earlier, so `setupSearchView` must have been called once with a field before `setList`.
 */
package com.quarozo.Karlstadsbuss.modules.travelplanner.views;

import android.content.Context;
import android.os.Parcelable;
import android.support.v4.view.ViewCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quarozo.Karlstadsbuss.R;
import com.quarozo.Karlstadsbuss.core.allpoints.CustomSearchField;
import com.quarozo.Karlstadsbuss.core.allpoints.Point;
import com.quarozo.Karlstadsbuss.core.views.BusStopListView;
import com.quarozo.Karlstadsbuss.modules.travelplanner.adapters.RecentListAdapter;
import com.quarozo.Karlstadsbuss.modules.travelplanner.adapters.SearchPointListAdapter;

import java.util.ArrayList;

import se.cytatia.resourceutil.FabricEventConstants;

/**
 * Serves as the click listener for both lists, the long-click listener for the history list, and
 * the change listener for the history adapter.
 */
public class SearchPointView extends LinearLayout implements View.OnClickListener, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, RecentListAdapter.ListChangedListener {

    private CustomSearchField searchField;
    private View historyHeader;
    private RelativeLayout emptyLayout;
    private LinearLayout searchingLayout;
    private TextView myPositionView;
    private TextView chooseOnMapView;
    private BusStopListView searchResultsList;
    private ListView historyList;
    private RecentListAdapter  historyAdapter;
    protected ViewListener mViewListener;

    public SearchPointView(Context context) {
        super(context);
    }

    public SearchPointView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SearchPointView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        emptyLayout = (RelativeLayout) findViewById(R.id.emptyLayout);
        searchingLayout = (LinearLayout) findViewById(R.id.searchingLayout);

        myPositionView = (TextView) findViewById(R.id.myPositionView);
        chooseOnMapView = (TextView) (findViewById(R.id.chooseOnMapView));

        searchResultsList = (BusStopListView) findViewById(R.id.listViewSearching);
        historyHeader = findViewById(R.id.searchHistoryBusStopsListHeader);

        myPositionView.setOnClickListener(this);
        chooseOnMapView.setOnClickListener(this);
        searchResultsList.setOnItemClickListener(this);

        historyList = (ListView) findViewById(R.id.listViewHistory);
        historyList.setOnItemClickListener(this);
        historyList.setOnItemLongClickListener(this);

        // Read once; the scroll listener toggles the header elevation between this value and 0.
        final float elevation = getResources().getDimension(R.dimen.view_elevation);

        historyList.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // While the history list has rows, the header is raised. It is dropped back to 0
                // when the first row sits unscrolled at the top, so a shadow shows only once
                // content scrolls under it. Any lookup failure is caught and printed.
                try {
                    if(historyList.getChildCount() > 0){

                        if(((ViewCompat.getElevation(findViewById(R.id.elevatedLayout)) != elevation))) {
                            ViewCompat.setElevation(findViewById(R.id.elevatedLayout), elevation);
                        }

                        if ((historyList.getFirstVisiblePosition() == 0)
                                && (historyList.getChildAt(0).getTop() >= 0)) {
                            ViewCompat.setElevation(findViewById(R.id.elevatedLayout), 0);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

    }


    /**
     * Clears the field and starts online search with the given stations. On every data change a
     * new adapter is built from the stations, then addresses, then points of interest, in that
     * order.
     */
    public void setupSearchView(CustomSearchField field, ArrayList<Point> stations) {
        searchField = field;
        searchField.setText("");


        searchField.initiateOnlineSearch(getContext(), searchResultsList, stations, new CustomSearchField.OnDataChangedListener() {
            @Override
            public void dataChanged(ArrayList<Point> stations, ArrayList<Point> addresses, ArrayList<Point> pOIs) {

                ArrayList<Point> pointsArrayList = new ArrayList<>();
                pointsArrayList.addAll(stations);
                pointsArrayList.addAll(addresses);
                pointsArrayList.addAll(pOIs);
                SearchPointListAdapter adapter = new SearchPointListAdapter(getContext(),
                        R.layout.row_item_bus_stop_search, pointsArrayList);

                searchResultsList.setAdapter(adapter);
            }
        });

        searchField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Example: typing "a" shows the search results; deleting back to "" shows the
                // history layout again.
                if (s.length() > 0) {
                    searchingLayout.setVisibility(VISIBLE);
                    emptyLayout.setVisibility(GONE);
                } else {
                    searchingLayout.setVisibility(GONE);
                    emptyLayout.setVisibility(VISIBLE);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    @Override
    public void onClick(View view) {
        if (view == myPositionView) {
            mViewListener.onMyPositionClicked();
        }

        else if (view == chooseOnMapView) {
            mViewListener.onChooseOnMapClicked();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
        Point point;
        // Which list was tapped is decided by the visibility of `searchingLayout`, not by
        // `adapterView`. A history item that is not recent is logged as a favorite.
        if(searchingLayout.getVisibility() != GONE){
            point = (Point) searchResultsList.getAdapter().getItem(position);
            FabricEventConstants.triggerFabricLoggingEvent(FabricEventConstants.ANSWER_CATEGORY_SEARCH_CHOOSE_STATION_TYPE_TEXT);
        } else {
            point = (Point) historyList.getAdapter().getItem(position);
            if(point.isRecent()) {
                FabricEventConstants.triggerFabricLoggingEvent(FabricEventConstants.ANSWER_CATEGORY_SEARCH_CHOOSE_STATION_TYPE_RECENT);
            } else {
                FabricEventConstants.triggerFabricLoggingEvent(FabricEventConstants.ANSWER_CATEGORY_SEARCH_CHOOSE_STATION_TYPE_FAVORITE);
            }
        }
        // A point with an empty name, such as the placeholder added in `setList`, is ignored.
        // Clearing the field after a pick switches the view back to history through the text
        // watcher.
        if(!point.getName().equals("")) {
            mViewListener.onPointSelected(point);
            searchField.setText("");
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        // Only the history list registers for long clicks, so `position` indexes `historyAdapter`.
        // Only named recents are forwarded; otherwise false leaves the press unconsumed.
        Point point = historyAdapter.getItem(position);
        if (point.isRecent() && !point.getName().equals("")) {
            return mViewListener.onRecentItemLongPressed(point);
        }
        return false;
    }

    public void setViewListener(ViewListener viewListener) {
        mViewListener = viewListener;
    }

    /**
     * Adds to the caller's `favorites` list. Example: with no favorites and 3 recents, one
     * nameless favorite entry is appended; with both lists empty, nothing is added. A non-null
     * `scrollState` from `getScrollState` restores the list position.
     */
    public void setList(ArrayList<Point> allPoints, ArrayList<Point> favorites, ArrayList<Point> recents, Parcelable scrollState) {
        historyHeader.setVisibility(GONE);

        if (favorites.size() == 0 && recents.size() != 0) {
            // Add an empty favorite entry when there are recents but no favorites
            Point favLabel = new Point("");
            favLabel.setFavorite(true);
            favorites.add(favLabel);
        }

        historyAdapter = new RecentListAdapter(this, R.layout.row_item_bus_stop_search, favorites, recents);
        historyList.setAdapter(historyAdapter);
        if(scrollState != null ){
            historyList.onRestoreInstanceState(scrollState);
        }

        // Reuses the field stored earlier, which also clears its text and restarts the search with
        // the new points.
        setupSearchView(searchField, allPoints);
    }

    public void notifySearchHistoryAdapter() {
        historyAdapter.notifyDataSetChanged();
    }

    @Override
    public void onListChanged() {
        mViewListener.onListChanged();
    }

    /**
     * Pairs with the `scrollState` parameter of `setList`, so the history position survives a
     * rebuild.
     */
    public Parcelable getScrollState(){
        return historyList.onSaveInstanceState();
    }

    public interface ViewListener {

        void onMyPositionClicked();

        void onListChanged();

        void onChooseOnMapClicked();

        void onPointSelected(Point point);

        boolean onRecentItemLongPressed(Point point);
    }

}

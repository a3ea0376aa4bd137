/*
 * Lists stops ordered by distance from the user's current location and opens a stop's departures
 * when tapped. Points come in through setupListView; refreshList sorts them by distance on an
 * AsyncTask worker and then installs a new ClosestToMeListAdapter through updateListView. With no
 * known location the adapter is cleared, and the empty view offers a button that opens the system
 * location settings. The host activity must implement FragmentListener, which is also asked for
 * location permission on attach.
 */
package com.quarozo.Karlstadsbuss.modules.live.list.closetome;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.google.android.gms.maps.model.LatLng;
import com.quarozo.Karlstadsbuss.FragmentListener;
import com.quarozo.Karlstadsbuss.R;
import com.quarozo.Karlstadsbuss.core.allpoints.Point;
import com.quarozo.Karlstadsbuss.core.allpoints.PointHistory;
import com.quarozo.Karlstadsbuss.core.fragments.KBCoreSupportFragment;
import com.quarozo.Karlstadsbuss.core.utils.LocationHandler;
import com.quarozo.Karlstadsbuss.modules.live.list.DeparturesListFragment;

import java.util.ArrayList;
import java.util.Collections;

public class ClosestToMeListFragment extends KBCoreSupportFragment
        implements AdapterView.OnItemClickListener {

    private View rootView;
    private ArrayList<Point> points;
    private ClosestToMeListAdapter adapter;
    /**
     * The host activity, cast on attach and used to request location permission and open the
     * location settings.
     */
    private FragmentListener fragmentListener;

    @Override
    protected String toolbarTitle() {
        return getString(R.string.drawer_live);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_location_list, container, false);
        }

        // Enables the location button again each time the view is created, since a tap on it
        // disables it before leaving for the settings.
        rootView.findViewById(R.id.buttonEnableGps).setEnabled(true);

        // Refreshes on every view creation, so coming back from the settings reads the location
        // again.
        refreshList();

        return rootView;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        try {
            fragmentListener = (FragmentListener) context;
            // Asks for permission as soon as the fragment is attached, before any list is built.
            fragmentListener.askUserForLocationPermission(true);
        } catch (ClassCastException e) {
            throw new ClassCastException(getActivity().toString()
                    + " must implement OnClickedClosestToMeListener");
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        // Hides the second item of the menu the host already inflated; the menu must have at least
        // two items.
        MenuItem searchItem = menu.getItem(1);
        searchItem.setVisible(false);
    }

    public void setupListView(ArrayList<Point> payload) {
        this.points = payload;

        refreshList();
    }

    /**
     * Stays a no-op until both an activity and a list of points exist; whichever of onCreateView
     * and setupListView runs once both are present builds the list.
     */
    protected void refreshList() {
        if (getActivity() == null || points == null) {
            return;
        }

        // Read once per refresh and used by the distance comparator; the adapter reads its own
        // copy from LocationHandler.
        final LatLng userLocation = LocationHandler.getInstance(getContext()).getLatLng();

        if (userLocation != null) {
            AsyncTask<ArrayList<Point>, Void, ArrayList<Point>> asyncTask = new AsyncTask<ArrayList<Point>, Void, ArrayList<Point>>() {
                @Override
                protected ArrayList<Point> doInBackground(ArrayList<Point>... params) {
                    return sortByDistance(params);
                }

                @Override
                protected void onPostExecute(ArrayList<Point> sortedList) {
                    showSortedList(sortedList);
                }

                protected ArrayList<Point> sortByDistance(ArrayList<Point>... params) {
                    // Sorts the shared points list in place on the worker thread and returns that
                    // same list; the parameters are unused, which is why execute is called with
                    // none.
                    Collections.sort(points, new Point.PointDistanceComparator(userLocation));
                    return points;
                }

                protected void showSortedList(final ArrayList<Point> sortedList) {
                    super.onPostExecute(sortedList);

                    // The fragment may have been detached while sorting, so the adapter is built
                    // only while it is still added.
                    if (isAdded()) {
                        adapter = new ClosestToMeListAdapter(getActivity(), R.layout.row_live_closest_to_me, sortedList);
                        updateListView();
                    }
                }
            };
            asyncTask.execute();
        } else {
            // With no location there is no list: a null adapter makes the list show its empty
            // view.
            adapter = null;
            updateListView();
        }
    }

    private void updateListView() {
        // Does nothing while the view does not exist yet.
        if (rootView == null) return;

        final ListView listView = (ListView) rootView.findViewById(android.R.id.list);

        // Saves the scroll position before swapping the adapter and restores it after, so sorting
        // again keeps the user near the same place.
        Parcelable state = listView.onSaveInstanceState();

        listView.setAdapter(adapter);

        listView.onRestoreInstanceState(state);

        if (adapter == null) {
            View emptyView = rootView.findViewById(android.R.id.empty);

            emptyView.findViewById(R.id.buttonEnableGps).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Disabled so further taps are ignored until the view is created again.
                    rootView.findViewById(R.id.buttonEnableGps).setEnabled(false);
                    fragmentListener.openSystemLocationSettings();
                }
            });

            listView.setEmptyView(emptyView);
        } else {
            // Item clicks are wired only when an adapter exists, since onItemClick reads from it.
            listView.setFastScrollEnabled(true);
            listView.setOnItemClickListener(this);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onItemClick(AdapterView<?> l, View v, int pos, long id) {
        // Takes the item from the adapter, whose order is the distance-sorted list.
        Point point = adapter.getItem(pos);

        PointHistory.addToSearchHistoryInBackground(point);

        replaceFragment(DeparturesListFragment.newInstance(point));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected int logoResId() {
        return R.drawable.ic_back;
    }

}

/*
 * Shows all stops in an alphabetical, fast-scrolling list, with a search field in the action bar
 * that filters it as the user types. setupListView first fetches the stored favorites from
 * PointHistory and only then builds a new AlphabeticalListAdapter, applying the current search
 * text and the saved scroll position again. The adapter calls onListChanged after a favorite
 * toggles, which repeats the same rebuild with the kept points. Tapping a stop records it in the
 * search history and replaces this fragment with that stop's departures.
 */
package com.quarozo.Karlstadsbuss.modules.live.list.allstops;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.quarozo.Karlstadsbuss.MainActivity;
import com.quarozo.Karlstadsbuss.R;
import com.quarozo.Karlstadsbuss.core.allpoints.CustomSearchField;
import com.quarozo.Karlstadsbuss.core.allpoints.Point;
import com.quarozo.Karlstadsbuss.core.allpoints.PointHistory;
import com.quarozo.Karlstadsbuss.core.fragments.KBCoreSupportFragment;
import com.quarozo.Karlstadsbuss.modules.live.list.DeparturesListFragment;
import com.quarozo.Karlstadsbuss.modules.live.list.recent.RecentListAdapter;

import java.util.ArrayList;

import se.cytatia.bim.ToolbarFragmentActivity;

public class AlphabeticalListFragment extends KBCoreSupportFragment
        implements AdapterView.OnItemClickListener, RecentListAdapter.ListChangedListener {

    private AlphabeticalListAdapter listAdapter;
    private View rootView;
    private MainActivity mainActivity;
    private CustomSearchField searchField;
    /**
     * Last list passed to setupListView; the adapter sorts it in place, and onListChanged and
     * onActivityCreated reuse it.
     */
    private ArrayList<Point> points;
    private ListView listView;
    /**
     * Scroll position saved before a rebuild or before leaving for departures, and restored after
     * the next adapter is set.
     */
    private Parcelable listState;

    @Override
    protected String toolbarTitle() {
        return getString(R.string.empty_string);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view and search bar are made once and reused when the fragment comes back from the
        // back stack.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_live_list_alphabetically, container, false);
            initSearchBar();
        }

        return rootView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.main, menu);

        // Hides the second item of the main menu, since this screen has its own search field; the
        // menu must have at least two items.
        MenuItem searchItem = menu.getItem(1);
        searchItem.setVisible(false);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must be a MainActivity, and initSearchBar depends on this field, so onAttach
        // must run before onCreateView.
        mainActivity = (MainActivity) context;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Rebuilds only when an adapter existed before, which means the view is being shown again
        // with points already loaded.
        if (listAdapter != null) {
            setupListView(points);
        }
    }

    /**
     * Sets up the list with the given points, marking the stored favorites.
     * @param payload Points to present.
     */
    public void setupListView(ArrayList<Point> payload) {
        // Does nothing before attachment or with no points, so an empty payload never replaces the
        // shown list.
        if (mainActivity == null || payload == null || payload.size() == 0) {
            return;
        }

        if (listView != null) {
            listState = listView.onSaveInstanceState();
        }

        points = payload;

        PointHistory.getPoints(0, new PointHistory.OnListRetrievedListener() {
            @Override
            public void onListRetrieved(ArrayList<Point> favPoints) {
                // The favorites arrive asynchronously, so the fragment may have been detached by
                // then.
                if (getActivity() == null) return;

                listAdapter = new AlphabeticalListAdapter(
                        AlphabeticalListFragment.this, R.layout.row_live_alphabetical, points, favPoints);

                listView = (ListView) rootView.findViewById(R.id.indexedList);
                listView.setFastScrollEnabled(true);
                listView.setOnItemClickListener(AlphabeticalListFragment.this);

                // A new adapter starts unfiltered, so text already typed is applied again to keep
                // the list matching the field.
                if (searchField.getText().length() > 0) {
                    listAdapter.getFilter().filter(searchField.getText().toString());
                }

                listView.setAdapter(listAdapter);

                // Restores the position saved before the rebuild, so toggling a favorite does not
                // jump back to the top.
                if (listState != null) {
                    listView.onRestoreInstanceState(listState);
                }
            }
        });
    }

    /**
     * Init the custom search bar.
    */
    private void initSearchBar() {
        searchField = (CustomSearchField) mainActivity.showCustomActionBarWithSearchBar();
        // Clears text left from an earlier visit, then filters on every change; changes made
        // before the adapter exists are skipped here but picked up by setupListView.
        searchField.setText("");
        searchField.initiateOfflineSearch(getActivity());
        searchField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (listAdapter != null) {
                    listAdapter.getFilter().filter(s);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        searchField.requestFocus();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onItemClick(AdapterView<?> l, View v, int pos, long id) {
        listState = listView.onSaveInstanceState();
        // Reads from the list's adapter, which returns filtered items, so pos matches the row the
        // user saw.
        Point point = (Point) l.getAdapter().getItem(pos);

        setTitle(point.getName());

        PointHistory.addToSearchHistoryInBackground(point);
        replaceFragment(DeparturesListFragment.newInstance(point));

        ((ToolbarFragmentActivity) getActivity()).hideCustomActionBar();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onListChanged() {
        // Runs setupListView again with the same points, which reloads favorites and builds a
        // fresh adapter.
        setupListView(points);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected int logoResId() {
        return R.drawable.ic_back;
    }

}

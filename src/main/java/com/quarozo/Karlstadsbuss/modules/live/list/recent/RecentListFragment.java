/*
 * Shows the favourite and recent-stop list and handles selecting, favouriting and deleting
 * entries. setupListView loads the bus-stop search history, then the favourites, and builds a new
 * RecentListAdapter only after both callbacks return. Star toggles, history deletions and view
 * recreation all run it again rather than editing the adapter in place. listState carries the
 * ListView scroll state across these rebuilds and across a trip to the departures screen; it is
 * restored once and then cleared. Tapping a stop records it in the search history and opens its
 * departures; long-pressing a recent stop offers to delete it.
 */
package com.quarozo.Karlstadsbuss.modules.live.list.recent;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;
import android.os.Vibrator;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.quarozo.Karlstadsbuss.R;
import com.quarozo.Karlstadsbuss.core.allpoints.Point;
import com.quarozo.Karlstadsbuss.core.allpoints.PointHistory;
import com.quarozo.Karlstadsbuss.core.fragments.KBCoreSupportFragment;
import com.quarozo.Karlstadsbuss.modules.live.list.DeparturesListFragment;

import java.util.ArrayList;

import se.cytatia.bim.fragment.dialog.BimDialogFragment;
import se.cytatia.bim.fragment.dialog.BimDialogFragmentListener;

public class RecentListFragment extends KBCoreSupportFragment implements AdapterView.OnItemClickListener, RecentListAdapter.ListChangedListener {

    private ListView listView;
    private RecentListAdapter adapter;
    /**
     * Kept across onCreateView calls, so coming back from the departures screen reuses the same
     * view and ListView.
     */
    private View rootView;
    /**
     * Scroll state saved before a rebuild or navigation; null when there is nothing to restore.
     */
    private Parcelable listState;

    @Override
    protected int logoResId() {
        return R.drawable.ic_back;
    }

    @Override
    protected String toolbarTitle() {
        return getString(R.string.drawer_live);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        if(rootView==null) {
            rootView = inflater.inflate(
                    R.layout.fragment_live_recent_list, container, false);
            listView = (ListView) rootView.findViewById(android.R.id.list);
        }
        // Called on every view creation, not only the first, so both lists are reloaded when the
        // user comes back.
        setupListView();
        return rootView;
    }

    public void setupListView() {
        // The two loads are nested so the adapter is built only once both lists are known.
        PointHistory.getBusStopsSearchHistory(new PointHistory.OnListRetrievedListener() {
            @Override
            public void onListRetrieved(final ArrayList<Point> searchHistory) {
                PointHistory.getPoints(0, new PointHistory.OnListRetrievedListener() {
                    @Override
                    public void onListRetrieved(ArrayList<Point> list) {
                        // The callbacks may arrive after the fragment has been detached; with no
                        // activity the adapter cannot be built, so the result is dropped.
                        if(getActivity() == null){
                            return;
                        }
                        // With no favourites but some history, an empty-named row is added so the
                        // favourites header and its no-favourites message appear above the
                        // recents. For example, 0 favourites and 3 recents give 4 rows, with the
                        // recents header at position 1. When both lists are empty nothing is added
                        // and the empty view shows.
                        if(list.size()==0 && searchHistory.size()!=0){
                            Point empty = new Point("");
                            empty.setFavorite(true);
                            list.add(empty);
                        }
                        adapter = new RecentListAdapter(RecentListFragment.this, R.layout.row_live_alphabetical, list, searchHistory);
                        listView.setAdapter(adapter);
                        listView.setEmptyView(rootView.findViewById(android.R.id.empty));
                        listView.setOnItemClickListener(RecentListFragment.this);
                        // Restored only once the new adapter holds its data, then cleared so a
                        // later reload does not jump back.
                        if(listState!=null){
                            listView.onRestoreInstanceState(listState);
                            listState = null;
                        }
                    }
                });
            }
        });
        // Only entries reporting isRecent can be deleted; returning true consumes the long press
        // so no item click follows, while false leaves other rows to normal handling.
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long id) {
                final Point point = adapter.getItem(position);
                if (point.isRecent()) {
                    Vibrator vibrator = (Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE);
                    vibrator.vibrate(100);
                    showDeleteDialog(point);
                    return true;
                }
                return false;
            }
        });
    }

    private void showDeleteDialog(final Point point) {
        final BimDialogFragment dialog = BimDialogFragment.newInstance(
                R.string.search_delete_history,
                R.string.search_delete_history_summary,
                R.string.ticket_list_consumed_dialog_positive_button_str,
                R.string.ticket_list_consumed_dialog_negative_button_str
        );
        dialog.setCallback(new BimDialogFragmentListener() {
            @Override
            public void onPositiveButton() {
                // The list is rebuilt only after PointHistory reports the removal, and the scroll
                // position is saved first so the reloaded list stays in place.
                PointHistory.removePointSearchHistoryItem(point, new PointHistory.OnListChangedListener() {
                    @Override
                    public void onListChanged() {
                        listState = listView.onSaveInstanceState();
                        setupListView();
                        dialog.dismiss();
                    }
                });
            }

            @Override
            public void onNegativeButton() {
                dialog.dismiss();
            }

            @Override
            public void onDismiss() {
            }
        });
        dialog.show(getActivity().getSupportFragmentManager(), "");
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long
            l) {
        final Point point = (Point) adapterView.getAdapter().getItem(i);
        // The empty-named message row is not a stop, so tapping it does nothing.
        if(point.getName().equals("")){
            return;
        }
        // Saved so the list returns to the same scroll position when the user navigates back and
        // onCreateView reruns setupListView.
        listState = listView.onSaveInstanceState();
        PointHistory.addToSearchHistoryInBackground(point);
        replaceFragment(DeparturesListFragment.newInstance(point));
    }

    @Override
    public void onListChanged() {
        setupListView();
    }

}

/*
 * Loads the saved favorites, groups them into a sectioned list with header rows, and sends taps on
 * that list to the matching screen. Three PointHistory lookups run in a chain, each started from
 * the previous callback, and their results go into one list in that order: point favorites
 * requested with 0, then point favorites requested with 2, then journey favorites. The adapter is
 * built and handed to the fragment only after the last callback, so the adapter field stays null
 * until then. Saving and editing mode are passed on to the adapter when one exists, and a list
 * change restarts the same load.
 */
package com.quarozo.Karlstadsbuss.modules.favorites;

import com.quarozo.Karlstadsbuss.R;
import com.quarozo.Karlstadsbuss.core.allpoints.Favorite;
import com.quarozo.Karlstadsbuss.core.allpoints.Point;
import com.quarozo.Karlstadsbuss.core.allpoints.PointHistory;
import com.quarozo.Karlstadsbuss.modules.live.list.DeparturesListFragment;
import com.quarozo.Karlstadsbuss.modules.travelplanner.fragments.SearchMainJourneyFragment;

import java.util.ArrayList;

public class FavoritesController {

    /**
     * Owner of this controller; supplies strings, the added/detached checks, the list setup and
     * screen swaps.
     */
    private FavoritesListFragment listFragment;
    /**
     * Replaced by a new adapter on each completed load; null until the first load finishes, which
     * is why the delegating methods check it.
     */
    private FavoritesSectionAdapter adapter;

    public FavoritesController(FavoritesListFragment listFragment) {
        this.listFragment = listFragment;
    }

    public void create() {
        loadFavorites();
    }

    private void loadFavorites() {
        // Without an activity nothing is loaded and the current adapter, if any, stays in place.
        if (listFragment.getActivity() != null) {
            // Shared by all three callbacks, which append to it in turn; final so the nested
            // listeners can reach it.
            final ArrayList<Favorite> favorites = new ArrayList<>();
            PointHistory.getPointFavorites(0,
                    new PointHistory.OnFavoriteListRetrievedListener() {
                        @Override
                        public void onFavoriteListRetrieved(ArrayList<Favorite> busFavorites) {
                            favorites.addAll(busFavorites);
                            PointHistory.getPointFavorites(2,
                                    new PointHistory.OnFavoriteListRetrievedListener() {
                                        @Override
                                        public void onFavoriteListRetrieved(ArrayList<Favorite> busFavorites) {
                                            favorites.addAll(busFavorites);
                                            PointHistory.getJourneyFavorites(new PointHistory.OnJourneyListRetrievedListener<Favorite>() {
                                                @Override
                                                public void onJourneyListRetrieved(ArrayList<Favorite> journeyFavorites) {
                                                    favorites.addAll(journeyFavorites);
                                                    // The fragment may have been removed while the
                                                    // lookups ran; the adapter constructor calls
                                                    // getActivity() on it, so nothing is built then.
                                                    if (listFragment.isAdded() && !listFragment.isDetached()) {
                                                        adapter = buildAdapter(favorites);
                                                        listFragment.setupListView(adapter);
                                                    }
                                                }
                                            });
                                        }
                                    });
                        }
                    });
        }
    }

    /**
     * Walks the merged list and inserts a header row before a favorite that starts a section, then
     * adds the favorite itself. A section starts only at index 0 or where the kind changes from
     * the previous item, so the list must already be grouped. For [stop A, stop B, place C,
     * journey D] the adapter gets header, A, B, header, C, header, D, with headers at 0, 3 and 5.
     */
    private FavoritesSectionAdapter buildAdapter(ArrayList<Favorite> favorites) {

        if (listFragment == null) {
            return null;
        }

        FavoritesSectionAdapter mAdapter = new FavoritesSectionAdapter(listFragment);
        for (int i = 0; i < favorites.size(); i++) {
            Favorite favorite = favorites.get(i);
            boolean isFirstBusPoint;
            boolean isFirstCityPoint;
            boolean isFirstJourney;
            if (i == 0) {
                isFirstBusPoint = favorite.isPoint() && favorite.getPoint().getType() == Point.BUSSTOP;
                isFirstCityPoint = favorite.isPoint() && favorite.getPoint().getType() != Point.BUSSTOP;
                isFirstJourney = !favorite.isPoint();
            } else {
                // A bus stop section can only open at index 0; bus stops further down never get a
                // header.
                isFirstBusPoint = false;
                Favorite previousFavorite = favorites.get(i - 1);
                isFirstCityPoint = favorite.isPoint()
                        && favorite.getPoint().getType() != Point.BUSSTOP
                        && previousFavorite.isPoint()
                        && previousFavorite.getPoint().getType() == Point.BUSSTOP;
                isFirstJourney = !favorite.isPoint() && previousFavorite.isPoint();
            }
            if (isFirstBusPoint) {
                Favorite header = new Favorite(new Point(listFragment.getString(R.string.favorites_points)));
                // The "header" id marks these synthetic rows so
                // FavoritesSectionAdapter.saveFavorites can strip them before persisting.
                header.setId("header");
                mAdapter.addSectionHeaderItem(header);
            } else if (isFirstCityPoint) {
                Favorite header = new Favorite(new Point(listFragment.getString(R.string.favorites_pois)));
                header.setId("header");
                mAdapter.addSectionHeaderItem(header);
            } else if (isFirstJourney) {
                Favorite header = new Favorite(new Point(listFragment.getString(R.string.favorites_journeys)));
                header.setId("header");
                mAdapter.addSectionHeaderItem(header);
            }
            mAdapter.addItem(favorite);
        }
        return mAdapter;
    }

    /**
     * The position indexes the adapter's list, which includes header rows. Bus stops open their
     * departures list, other points open the journey search with that point, and journeys open it
     * with both ends; after the swap the current order is saved.
     */
    public void onItemClicked(int position) {
        Favorite clickItem = adapter.getItem(position);
        if (clickItem != null) {
            if (clickItem.isPoint()) {
                if (clickItem.getPoint().getType() == Point.BUSSTOP) {
                    listFragment.replaceFragment(DeparturesListFragment.newInstance(clickItem.getPoint()), 0);
                } else {
                    listFragment.replaceFragment(SearchMainJourneyFragment.newInstance(true, clickItem.getPoint()), 0);
                }
            } else {
                if (clickItem.getJourney() != null) {
                    listFragment.replaceFragment(SearchMainJourneyFragment.newInstance(clickItem.getJourney().getFromPoint(), clickItem.getJourney().getToPoint()), 0);
                }
            }
            if (adapter != null) {
                adapter.saveFavorites();
            }
        }
    }

    public void saveFavorites() {
        if (adapter != null) {
            adapter.saveFavorites();
        }
    }

    public void startEditingMode() {
        if (adapter != null) {
            adapter.startEditingMode();
        }
    }

    public void stopEditingMode() {
        if (adapter != null) {
            adapter.stopEditingMode();
        }
    }

    /**
     * Any change, such as a removal confirmed in the adapter, reloads everything from PointHistory
     * and replaces the adapter instead of editing the current one.
     */
    public void onListChanged() {
        loadFavorites();
    }
}

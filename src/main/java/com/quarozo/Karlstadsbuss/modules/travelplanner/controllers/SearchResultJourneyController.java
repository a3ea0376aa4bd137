/*
 * Runs a journey search and feeds its results into the result list view. The constructor fills
 * searchParams from the argument bundle, the list height and the saved advanced options. It then
 * sends the first request and decodes the from and to points in the background. onDataSuccess and
 * onDataFailure receive each response, while pull-down and pull-up refreshes rewrite three
 * parameters and send the same request again. The resolved points are kept in fields that
 * openDetailedView and the favourite menu item read, so they are null until the background task
 * has finished.
 */
package com.quarozo.Karlstadsbuss.modules.travelplanner.controllers;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.ListView;

import com.google.gson.Gson;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.quarozo.Karlstadsbuss.R;
import com.quarozo.Karlstadsbuss.core.KBCoreActivity;
import com.quarozo.Karlstadsbuss.core.allpoints.FavoriteJourney;
import com.quarozo.Karlstadsbuss.core.allpoints.Point;
import com.quarozo.Karlstadsbuss.core.allpoints.PointHistory;
import com.quarozo.Karlstadsbuss.core.constants.CoreConstants;
import com.quarozo.Karlstadsbuss.core.http.Communicator;
import com.quarozo.Karlstadsbuss.core.http.CommunicatorParams;
import com.quarozo.Karlstadsbuss.core.http.OnResponseListener;
import com.quarozo.Karlstadsbuss.core.http.Response;
import com.quarozo.Karlstadsbuss.core.http.ResponseHandler;
import com.quarozo.Karlstadsbuss.modules.travelplanner.fragments.JourneyDetailFragment;
import com.quarozo.Karlstadsbuss.modules.travelplanner.fragments.SearchResultJourneyFragment;
import com.quarozo.Karlstadsbuss.modules.travelplanner.objects.AdvancedOptions;
import com.quarozo.Karlstadsbuss.modules.travelplanner.objects.Journey;
import com.quarozo.Karlstadsbuss.modules.travelplanner.objects.SearchResult;
import com.quarozo.Karlstadsbuss.modules.travelplanner.parsers.SearchResultsParser;
import com.quarozo.Karlstadsbuss.modules.travelplanner.views.SearchResultJourneyView;

import java.util.HashMap;

import se.cytatia.bim.http.SHError;
import se.cytatia.bim.util.ToastUtil;
import se.cytatia.kbcore.utils.DeviceUtils;

/**
 * Controller for response of a search request.
 */
public class SearchResultJourneyController implements OnResponseListener<SearchResult>,
        SearchResultJourneyView.ViewListener {

    /**
     * Height in dp of one list row unit; getJourneysPerScreen divides the list height by its pixel
     * size.
     */
    private static final int SMALL_PART_HEIGHT_DP = 50;

    private SearchResultJourneyFragment fragment;
    private SearchResultJourneyView view;

    /**
     * Request parameters sent with every search; reloadJourneys replaces the p5, p7 and p8
     * entries, and every other entry keeps its constructor value.
     */
    private HashMap<String, String> searchParams = new HashMap<>();

    /**
     * Set by each refresh and passed to setupListView when the response arrives, so it always
     * describes the latest refresh direction.
     */
    private boolean isPullUp;

    private Point fromPoint;
    private Point toPoint;
    private Point viaPoint;

    /**
     * Stays true only until the first pull refresh; onDataSuccess passes it to the no-journeys
     * dialog check.
     */
    private boolean isFirstLoad = true;

    public SearchResultJourneyController(final SearchResultJourneyFragment fragment,
            SearchResultJourneyView view, Bundle args) {
        this.fragment = fragment;
        this.view = view;
        searchParams.put("p0", args.getString("p0"));
        searchParams.put("p1", args.getString("p1"));
        searchParams.put("p2", args.getString("p2"));
        searchParams.put("p3", args.getString("p3"));
        searchParams.put("p5", args.getString("p5"));
        searchParams.put("p6", args.getString("p6"));
        searchParams.put("p7", getDefaultSearchMode());
        // Reads the list view height, so the result depends on the view having been measured when
        // the controller is built.
        searchParams.put("p8", getJourneysPerScreen());

        AdvancedOptions ao = getAdvancedOptions();
        // An empty string is sent when no advanced options are stored or they hold no via point.
        searchParams.put("p4", ao != null && ao.getViaPoint() != null ? ao.getViaPoint().getId() + "" : "");

        // Without stored options, p9 and p10 are left out of the request entirely.
        if (ao != null) {
            if (ao.isAllOperators()) {
                searchParams.put("p9", "t");
            } else {
                searchParams.put("p9", "f");
            }
            searchParams.put("p10", String.valueOf(ao.getmPriority()));
        }

        // The first request goes out before the points below are resolved, so the search does not
        // wait on the background decoding.
        sendSearchRequest();

        // Decodes the JSON-encoded points off the main thread; onPostExecute then runs on the main
        // thread and hands them to setPoints, which fills the point fields and the header text.
        new AsyncTask<Void, Void, FavoriteJourney>() {
            @Override
            protected FavoriteJourney doInBackground(Void... params) {
                final Gson gson = new Gson();

                Point from = gson.fromJson(args.getString("fromPoint"),
                        Point.class);
                Point to = gson.fromJson(args.getString("toPoint"),
                        Point.class);

                // The stored advanced options are read again here only to take their via point for
                // the journey.
                String adv_opt_str = CoreConstants.getPrefs()
                        .getString("advanced_options_key", "");

                AdvancedOptions ao;
                if (!adv_opt_str.isEmpty()) {
                    ao = new Gson().fromJson(adv_opt_str, AdvancedOptions.class);
                } else {
                    ao = null;
                }

                return new FavoriteJourney(from, to, ao != null ? ao.getViaPoint() : null);
            }

            protected void onPostExecute(FavoriteJourney journey) {
                super.onPostExecute(journey);
                setPoints(journey.getFromPoint(), journey.getToPoint(),
                        journey.getViaPoint() != null ? journey.getViaPoint() : null);
            }
        }.execute();

    }


    @Override
    public void onDataSuccess(Response<SearchResult> response) {
        SearchResult searchResult = response.getParsedObject();
        // Passes the direction of the latest refresh along with the journeys.
        view.setupListView(searchResult.getJourneys(), isPullUp);

        // Re-enables the button that onBuyButtonClicked disables.
        view.enableBuyButton();
        // p5 holds the date sent with the latest request; after a refresh this is the earliest or
        // latest date taken from the view.
        String dateNTime = searchParams.get("p5");
        view.showInfoDialogIfNoJourneysOnSearchDate(dateNTime, searchResult, isFirstLoad);
    }

    /**
     * Returns null when nothing is stored under the key, so callers must handle a missing options
     * object.
     */
    private AdvancedOptions getAdvancedOptions() {
        String json = CoreConstants.getPrefs()
                .getString("advanced_options_key", "");
        if (!json.isEmpty()) {
            return new Gson().fromJson(json,
                    AdvancedOptions.class);
        }
        return null;
    }

    @Override
    public void onDataFailure(SHError error) {
        view.showErrorDialog(error, true);
    }

    // View Listener

    @Override
    public void openDetailedView(Journey journey) {
        // The points come from the controller fields rather than the search response; they are
        // null if the background task has not finished yet.
        journey.setFromPoint(fromPoint);
        journey.setToPoint(toPoint);
        journey.setViaPoint(viaPoint);
        fragment.replaceFragment(JourneyDetailFragment.newInstance(journey));
    }

    @Override
    public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
        reloadJourneys(false);
    }

    @Override
    public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
        reloadJourneys(true);
    }

    /**
     * Example: a pull-up sends the view's latest date with p7 set to 0 and p8 set to 8, and a
     * pull-down sends its earliest date with p7 set to 8 and p8 set to 0; all other parameters are
     * reused unchanged.
     */
    private void reloadJourneys(boolean pullUp) {
        isFirstLoad = false;
        isPullUp = pullUp;
        searchParams.remove("p5");
        searchParams.remove("p7");
        searchParams.remove("p8");
        if (pullUp) {
            searchParams.put("p5", view.getLatestDate());
            searchParams.put("p7", "0");
            searchParams.put("p8", "8");
        } else {
            searchParams.put("p5", view.getEarliestDate());
            searchParams.put("p7", "8");
            searchParams.put("p8", "0");
        }
        sendSearchRequest();
    }

    @SuppressWarnings("unchecked")
    private void sendSearchRequest() {
        // Each call builds a new handler around this controller, so every response, including
        // refreshes, reaches onDataSuccess or onDataFailure.
        CommunicatorParams communicatorParams = new CommunicatorParams("tpgj",
                searchParams);

        ResponseHandler<SearchResult> responseHandler = new ResponseHandler<>(
                this, new SearchResultsParser());
        Communicator.getInstance().sendServerQuestion(fragment.getActivity(),
                communicatorParams, responseHandler);
    }

    @Override
    public void onBuyButtonClicked() {
        // Disabling the button first stops repeat taps until enableBuyButton or a later search
        // response turns it back on.
        view.disableBuyButton();
        ((KBCoreActivity) fragment.getActivity()).startTicketPurchase();
    }

    private void setPoints(Point fromPoint, Point toPoint, Point viaPoint) {
        this.fromPoint = fromPoint;
        this.toPoint = toPoint;
        this.viaPoint = viaPoint;
        // fromPoint and toPoint must be non-null here; the via name is passed as null when there
        // is no via point.
        view.setFromAndToText(fromPoint.getName(), toPoint.getName(), viaPoint != null ? viaPoint.getName() : null);
    }

    private String getDefaultSearchMode() {
        return "1";
    }

    // Calculations

    private String getJourneysPerScreen() {
        // Example: if 50 dp converts to 150 px and the list is 900 px tall, this returns "6"; a
        // list height of 0 gives "0".
        int heightSmallPart = (int) DeviceUtils.convertDpToPixel(SMALL_PART_HEIGHT_DP,
                fragment.getActivity());
        int list = view.getListViewHeight();
        int nbrOfSmallParters = list / heightSmallPart;

        return nbrOfSmallParters + "";
    }

    public void enableBuyButton() {
        view.enableBuyButton();
    }

    /**
     * Toggles the current from, to and via points as a favourite journey. An unsaved journey is
     * added and gets the selected icon, while a saved one is removed and gets the plain icon.
     * Returns false for any other item.
     */
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        FavoriteJourney favoriteJourney;
        switch (menuItem.getItemId()) {
            case R.id.action_add_favorite:
                favoriteJourney = new FavoriteJourney(fromPoint, toPoint, viaPoint);
                if (!PointHistory.containsFavoriteJourney(favoriteJourney)) {
                    menuItem.setIcon(R.drawable.fav_sel_bar);
                    PointHistory.addJourneyToFavoritesInBackground(favoriteJourney);
                    ToastUtil
                            .showToast(
                                    fragment.getContext(),
                                    R.string.added_journey_to_favorites);
                } else {
                    menuItem.setIcon(R.drawable.fav_bar);
                    PointHistory.removeFavoriteJourneyInBackground(favoriteJourney);
                    ToastUtil.showToast(
                            fragment.getContext(),
                            R.string.removed_journey_to_favorites);
                }
                return true;
            default:
                return false;
        }
    }
}

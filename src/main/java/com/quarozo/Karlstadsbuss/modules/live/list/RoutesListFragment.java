/*
 * Shows the stops of one bus route for a chosen departure and keeps the list up to date.
 * newInstance puts the route data into the arguments Bundle and holds the line colour and sorted
 * traffic notices in fields. onActivityCreated reads the arguments, builds the request parameters
 * once and sends the first server request with this fragment as the listener. While the fragment
 * is resumed, a Handler chain repeats the same request every 30 seconds, and the refresh menu item
 * does the same on demand. Each result fills the list, scrolled to the last departed stop. A
 * traffic banner opens a dialog that records the shown event ids in shared preferences.
 */
package com.quarozo.Karlstadsbuss.modules.live.list;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.support.v4.view.ViewCompat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.quarozo.Karlstadsbuss.R;
import com.quarozo.Karlstadsbuss.core.KBCoreActivity;
import com.quarozo.Karlstadsbuss.core.KBLineNumberUtils;
import com.quarozo.Karlstadsbuss.core.constants.CoreConstants;
import com.quarozo.Karlstadsbuss.core.fragments.KBCoreSupportFragment;
import com.quarozo.Karlstadsbuss.core.http.Communicator;
import com.quarozo.Karlstadsbuss.core.http.CommunicatorParams;
import com.quarozo.Karlstadsbuss.core.http.OnResponseListener;
import com.quarozo.Karlstadsbuss.core.http.Response;
import com.quarozo.Karlstadsbuss.core.http.ResponseHandler;
import com.quarozo.Karlstadsbuss.core.trafficinfo.TrafficInfo;
import se.cytatia.kbcore.utils.DeviceUtils;
import com.quarozo.Karlstadsbuss.core.views.BusStopListView;
import com.quarozo.Karlstadsbuss.modules.live.BusDeparture;
import com.quarozo.Karlstadsbuss.modules.live.BusRoute;
import com.quarozo.Karlstadsbuss.modules.live.RoutesParser;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;

import se.cytatia.bim.ToolbarFragmentActivity;
import se.cytatia.bim.http.SHError;
import se.cytatia.bim.util.GUIUtils;
import se.cytatia.resourceutil.BusLineInfo;
import se.cytatia.resourceutil.DeviationIcon;
import se.cytatia.resourceutil.FabricEventConstants;
import se.cytatia.resourceutil.TextViewCustomFont;

/**
 * Receives parsed BusRoute lists through onDataSuccess and errors through onDataFailure from every
 * request it sends.
 */
public class RoutesListFragment extends KBCoreSupportFragment implements OnResponseListener<BusRoute> {

    private BusStopListView stopListView;
    private View rootView;
    /**
     * Set in newInstance and set again from RouteNumber in onActivityCreated, so the colour also
     * comes from the Bundle when the fragment is recreated.
     */
    private int lineColorResId;
    private KBCoreActivity activity;
    private Handler handler = new Handler();
    /**
     * Null until onCreateOptionsMenu finds the refresh item, so setRefreshIndicator checks it
     * before use.
     */
    private MenuItem refreshMenuItem;
    /**
     * Built once in onActivityCreated and reused by every refresh, so each refresh asks for the
     * same route.
     */
    private CommunicatorParams communicatorParams;
    private int routeNumber;
    /**
     * Kept only in this field and not in the arguments Bundle; showTrafficWarning checks it for
     * null before use.
     */
    private ArrayList<TrafficInfo> trafficInfos;

    @Override
    protected int logoResId() {
        return R.drawable.ic_back;
    }

    @Override
    protected String toolbarTitle() {
        return getString(R.string.empty_string);
    }

    /**
     * Runs refreshRoutes and then posts itself again 30000 ms later, giving one refresh every 30
     * seconds until onPause removes the pending post.
     */
    private Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            refreshRoutes();
            handler.postDelayed(this, 30000);
        }
    };

    /**
     * Sorts the departure's notices highest priority first, so a single-notice banner and the
     * dialog rows follow that order; route id, number, name, designation and stop id go into the
     * arguments.
     */
    public static RoutesListFragment newInstance(String busStopId, BusDeparture departure) {
        RoutesListFragment instance = new RoutesListFragment();
        instance.lineColorResId = BusLineInfo.getLineColorResId(departure.getLineNumber());
        instance.trafficInfos = departure.getTrafficInfos();
        Collections.sort(instance.trafficInfos, TrafficInfo.getHighestPrioFirstComparator());
        Bundle arguments = new Bundle();
        arguments.putString("RouteID", departure.getRouteId());
        arguments.putInt("RouteNumber", departure.getLineNumber());
        arguments.putString("RouteName", departure.getName());
        arguments.putString("RouteDesignation", departure.getDesignation());
        arguments.putString("busStopId", busStopId);
        instance.setArguments(arguments);
        FabricEventConstants.triggerFabricLoggingEvent(FabricEventConstants.ANSWER_CATEGORY_LIVE_TYPE_ROUTE_LIST);
        return instance;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_route_list, container, false);
        stopListView = (BusStopListView) rootView.findViewById(R.id.list);
        ViewCompat.setElevation(rootView.findViewById(R.id.textView_towards), getResources().getDimension(R.dimen.view_elevation));
        ViewCompat.setElevation(rootView.findViewById(R.id.warningLayout), getResources().getDimension(R.dimen.view_elevation));
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The first automatic refresh comes 30 seconds after resume; the first load is the request
        // sent in onActivityCreated.
        handler.postDelayed(refreshRunnable, 30000);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Removing the pending runnable ends the self-reposting chain, so no requests are sent
        // while paused.
        handler.removeCallbacks(refreshRunnable);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        String routeId = getArguments().getString("RouteID");
        routeNumber = getArguments().getInt("RouteNumber");
        lineColorResId = BusLineInfo.getLineColorResId(routeNumber);
        activity = (KBCoreActivity) getActivity();
        showActionBarWithIcon();
        HashMap<String, String> params = new HashMap<>();
        // The route id is the request's only parameter, under the key the request name expects.
        params.put("p0", routeId);
        communicatorParams = new CommunicatorParams("tps3", params);
        // Each request gets a ResponseHandler that parses the reply with RoutesParser and calls
        // back into this fragment.
        Communicator.getInstance().sendServerQuestion(activity, communicatorParams, new ResponseHandler<>(this, new RoutesParser()));
    }

    private void hideActionBar() {
        if (getActivity() != null) {
            ((ToolbarFragmentActivity) getActivity()).hideCustomActionBar();
        }
    }

    private void showActionBarWithIcon() {
        if (getActivity() != null) {
            ((ToolbarFragmentActivity) getActivity()).showCustomActionBarWithIcon(routeNumber);
        }
    }

    /**
     * Greys out and disables the refresh item until a reply arrives; showRoutes and onDataFailure
     * turn it back on.
     */
    private void refreshRoutes() {
        setRefreshIndicator(true);
        ResponseHandler<BusRoute> responseHandler = new ResponseHandler<>(this, new RoutesParser());
        Communicator.getInstance().sendServerQuestion(activity, communicatorParams, responseHandler);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        super.onCreateOptionsMenu(menu, menuInflater);
        // Searches the menu the activity has already inflated for the refresh item, keeps it and
        // makes it visible; if it is absent, refreshMenuItem stays null.
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getItemId() == R.id.action_refresh_route_list) {
                refreshMenuItem = menu.getItem(i);
                refreshMenuItem.setVisible(true);
                break;
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Compares by identity with the stored item; returning false leaves any other item to
        // other handlers.
        if (item == refreshMenuItem) {
            refreshRoutes();
            return true;
        }
        return false;
    }

    private void setRefreshIndicator(boolean showAsProgress) {
        if (refreshMenuItem != null) {
            if (showAsProgress) {
                refreshMenuItem.setEnabled(false);
                refreshMenuItem.setIcon(R.drawable.ic_action_refresh_grey);
            } else {
                refreshMenuItem.setEnabled(true);
                refreshMenuItem.setIcon(R.drawable.ic_action_refresh);
            }
        }
    }

    @Override
    public void onDataSuccess(Response<BusRoute> busRouteResponse) {
        // A response can arrive after the fragment is detached, and views and getString need it
        // attached; an empty list shows the no-departures header instead.
        if (isAdded()) {
            showRoutes(busRouteResponse.getParsedList());
        }
        // The heading names the last stop as the destination, e.g. with 12 stops it uses the name
        // at index 11; the banner is shown only when there are stops.
        if (isAdded() && busRouteResponse.getParsedList().size() != 0) {
            TextView towards = (TextView) rootView.findViewById(R.id.textView_towards);
            towards.setBackgroundResource(BusLineInfo.getLineColorResId(routeNumber));
            towards.setText(getString(R.string.departure_list_designation_towards) + " " + busRouteResponse.getParsedList().get(busRouteResponse.getParsedList().size() - 1).getName());
            showTrafficWarning();
        }
    }

    @Override
    public void onDataFailure(SHError error) {
        // Re-enables the refresh item so the user can retry, then shows the activity's error
        // dialog.
        setRefreshIndicator(false);
        activity.showErrorDialogFragment(error, true);
    }

    private void showTrafficWarning(){
        // With several notices the title shows their count in place of XXX, e.g. 3 notices give
        // "3", and the description line is hidden; with one notice it shows that notice's title
        // and its from–to time.
        if(trafficInfos != null && trafficInfos.size() > 0) {
            RelativeLayout warningLayout = (RelativeLayout) rootView.findViewById(R.id.warningLayout);
            warningLayout.setVisibility(View.VISIBLE);
            if(trafficInfos.size() > 1) {
                String mTitle = getString(R.string.route_list_multiple_traffic_information).replaceAll("XXX", trafficInfos.size() + "");
                ((TextViewCustomFont) warningLayout.findViewById(R.id.textViewWarningTitle)).setText(mTitle);
                warningLayout.findViewById(R.id.textViewWarningDescription).setVisibility(View.GONE);
            }else{
                String mTitle = trafficInfos.get(0).getTitle();
                String mDescription = trafficInfos.get(0).getFormattedFromTimeString() + " - " + trafficInfos.get(0).getFormattedToTimeString();
                ((TextViewCustomFont) warningLayout.findViewById(R.id.textViewWarningTitle)).setText(mTitle);
                ((TextViewCustomFont) warningLayout.findViewById(R.id.textViewWarningDescription)).setText(mDescription);
            }
            // Tapping the banner opens the dialog that lists all notices.
            warningLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showTrafficDialog();
                }
            });
        }
    }

    @SuppressLint("InflateParams")
    private void showTrafficDialog(){
        // Adds one inflated row per notice to holderLayout, with title, time span, description,
        // priority icon and affected line icons, and collects the event ids as it goes.
        final Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog);
        LinearLayout holderLayout = (LinearLayout) dialog.findViewById(R.id.holderLayout);
        HashSet<Integer> mSet = new HashSet<>();
        for(int i = 0; i < trafficInfos.size(); i++){
            LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View customFrameLayout = inflater.inflate(R.layout.dialog_layout, null);
            TextViewCustomFont titleTextView = (TextViewCustomFont) customFrameLayout.findViewById(R.id.textViewWarningTitle);
            TextViewCustomFont timeTextView = (TextViewCustomFont) customFrameLayout.findViewById(R.id.textViewWarningDescription);
            ImageView prioIcon = (ImageView) customFrameLayout.findViewById(R.id.imageViewDeviationIcon);
            TextViewCustomFont descriptionTextView = (TextViewCustomFont) customFrameLayout.findViewById(R.id.textViewWarning);
            GridLayout linesLayout = (GridLayout) customFrameLayout.findViewById(R.id.container_passing_lines);
            TrafficInfo ongoingDeviation = trafficInfos.get(i);
            mSet.add(ongoingDeviation.getEventId());
            titleTextView.setText(ongoingDeviation.getTitle());
            timeTextView.setText(ongoingDeviation.getFormattedFromTimeString() + " - " + ongoingDeviation.getFormattedToTimeString());
            descriptionTextView.setText(ongoingDeviation.getDescription());
            prioIcon.setImageResource(DeviationIcon.getPrioResourceLarge(trafficInfos.get(i).getPrio()));
            KBLineNumberUtils.addLineDetailedIcons(getContext(), linesLayout, ongoingDeviation.getLinesAffected());
            holderLayout.addView(customFrameLayout);
        }
        // Every notice listed in the dialog is recorded as viewed as soon as the dialog is built.
        markEventsViewed(mSet);
        dialog.findViewById(R.id.button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
        // After the dialog is shown, its window is left-aligned and set to the display width;
        // copyFrom keeps the window's other attributes.
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        dialog.getWindow().setGravity(Gravity.LEFT | Gravity.START);
        lp.copyFrom(dialog.getWindow().getAttributes());
        lp.width = (int) GUIUtils.getDefaultDisplay(getActivity()).get("width");
        dialog.getWindow().setAttributes(lp);
    }

    /**
     * Merges the given event ids into the JSON set stored under VIEWED_EVENT_IDS_KEY, e.g. stored
     * [4,7] plus {7,9} gives [4,7,9], since the set drops duplicates.
     */
    private void markEventsViewed(HashSet<Integer> mSet) {
        Gson mGson = new Gson();
        // The default string "null" marks that nothing is stored yet, and parsing is then skipped,
        // leaving an empty set.
        String viewedString = CoreConstants.getPrefs().getString(TrafficInfo.VIEWED_EVENT_IDS_KEY, "null");
        HashSet<Integer> viewedSet = new HashSet<>();
        if(!viewedString.equals("null")){
            Type type = new TypeToken<HashSet<Integer>>(){}.getType();
            viewedSet = mGson.fromJson(viewedString, type);
        }
        viewedSet.addAll(mSet);
        SharedPreferences.Editor mEditor = CoreConstants.getPrefs().edit();
        mEditor.putString(TrafficInfo.VIEWED_EVENT_IDS_KEY, mGson.toJson(viewedSet));
        // apply writes the preferences in the background rather than blocking the UI thread.
        mEditor.apply();
    }

    @SuppressLint("InflateParams")
    private void showRoutes(ArrayList<BusRoute> routes) {
        // An empty list adds the no-departures header only when no header is there yet, so
        // repeated empty refreshes do not stack headers.
        if(routes.size() == 0){
            if(stopListView.getHeaderViewsCount() == 0){
                View headerView = LayoutInflater.from(activity).inflate(R.layout.row_bus_no_departures, null, false);
                stopListView.addHeaderView(headerView, null, false);
                stopListView.setAdapter(new ArrayAdapter<>(activity, R.layout.row_bus_no_departures));

            }
            rootView.findViewById(R.id.progressBar).setVisibility(View.GONE);
            setRefreshIndicator(false);
        }else {
            // A non-empty list is scanned off the UI thread, and the adapter is set in
            // onPostExecute on the UI thread.
            new AsyncTask<ArrayList<BusRoute>, Void, ArrayList<BusRoute>>() {

                int departedIndex;

                @SafeVarargs
                @Override
                protected final ArrayList<BusRoute> doInBackground(ArrayList<BusRoute>... params) {
                    return scanForDepartedRoutes(params);
                }

                @Override
                protected void onPostExecute(ArrayList<BusRoute> routes) {
                    publishRoutes(routes);
                }

                @SafeVarargs
                protected final ArrayList<BusRoute> scanForDepartedRoutes(ArrayList<BusRoute>... params) {
                    // Scans from the end for the last stop that has departed, e.g. stops 0–5 with
                    // 0–2 departed give 2; if none has departed, it stays -1.
                    departedIndex = -1;
                    for (int i = params[0].size() - 1; i >= 0; i--) {
                        if (params[0].get(i).hasDeparted()) {
                            departedIndex = i;
                            break;
                        }
                    }
                    return params[0];
                }

                protected void publishRoutes(ArrayList<BusRoute> routes) {
                    super.onPostExecute(routes);
                    // The list's scroll state is saved before the adapter is replaced and restored
                    // afterwards, over the selection that setListAdapter makes.
                    Parcelable bookmarkedLv = stopListView.onSaveInstanceState();
                    setListAdapter(departedIndex, routes);
                    if (bookmarkedLv != null)
                        stopListView.onRestoreInstanceState(bookmarkedLv);
                    setRefreshIndicator(false);
                }
            }.execute(routes);
        }
    }

    /**
     * Measures the last real route row with unspecified specs to get its natural height, then
     * appends a filler route sized from the screen height minus that height.
     */
    protected void setListAdapter(int departedIndex, ArrayList<BusRoute> routes) {
        RoutesListAdapter adapter = new RoutesListAdapter(activity, R.layout.row_bus_route, routes, lineColorResId);
        stopListView.setAdapter(adapter);
        // Measured before the filler is appended, so this is the last real stop.
        View lastCell = adapter.getView(adapter.getCount() - 1, null, stopListView);
        lastCell.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        int cellHeight = lastCell.getMeasuredHeight();
        int screenHeight = DeviceUtils.getScreenDimens(activity).y;
        // Filler cell so the list can scroll its last route up to the top
        routes.add(new BusRoute((int) DeviceUtils.convertDpToPixel(screenHeight - cellHeight, activity)));
        adapter.setUsesMockedCell();
        // The filler is appended to routes after the adapter is built, so the adapter is told that
        // its data changed.
        adapter.notifyDataSetChanged();

        stopListView.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                                 int visibleItemCount, int totalItemCount) {
                // When two or fewer items are visible, selects the second-to-last item, e.g. with
                // 20 items it selects position 18.
                if (visibleItemCount <= 2) {
                    stopListView.setSelection(totalItemCount - 2);
                }
            }
        });

        // Starts at the last departed stop found by the scan, or at the top when none has
        // departed.
        if (departedIndex != -1){

        stopListView.setSelection(departedIndex);}

        else{

        stopListView.setSelection(0);}
        hideProgressBar();

    }
    @Override
    public void hideProgressBar() {
        rootView.findViewById(R.id.progressBar).setVisibility(View.GONE);
    }

    @Override
    public boolean handleOnBackPressed() {
        // Hides the custom action bar that showActionBarWithIcon showed, then lets the default
        // back handling run.
        hideActionBar();
        return super.handleOnBackPressed();
    }
}

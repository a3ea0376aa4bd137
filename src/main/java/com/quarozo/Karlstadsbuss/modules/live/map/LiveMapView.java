package com.quarozo.Karlstadsbuss.modules.live.map;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.androidmapsextensions.GoogleMap;
import com.androidmapsextensions.Marker;
import com.androidmapsextensions.MarkerOptions;
import com.androidmapsextensions.OnMapReadyCallback;
import com.androidmapsextensions.SupportMapFragment;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.quarozo.Karlstadsbuss.MainActivity;
import com.quarozo.Karlstadsbuss.OrangeMagicButton;
import com.quarozo.Karlstadsbuss.R;
import com.quarozo.Karlstadsbuss.core.KBCoreActivity;
import com.quarozo.Karlstadsbuss.core.KBLocationUtils;
import com.quarozo.Karlstadsbuss.core.allpoints.CustomSearchField;
import com.quarozo.Karlstadsbuss.core.allpoints.Point;
import se.cytatia.kbcore.utils.DeviceUtils;
import com.quarozo.Karlstadsbuss.core.views.CustomPanelSlideListener;
import com.quarozo.Karlstadsbuss.core.views.KBRelativeLayout;
import com.quarozo.Karlstadsbuss.core.views.SlidingUpPanelLayout;
import com.quarozo.Karlstadsbuss.modules.travelplanner.adapters.SearchPointListAdapter;

import java.util.ArrayList;
import java.util.List;

import se.cytatia.bim.adapter.CustomListView;

/**
 * View responsible for managing the controls in live mode.
 * <p/>
 * Includes the {@link SlidingUpPanelLayout} at the bottom.
 */
public class LiveMapView extends KBRelativeLayout implements View.OnClickListener, GoogleMap.OnMarkerClickListener {
    private SlidingUpPanelLayout slidingPanel;      // The sliding panel at the bottom
    private Button fromButton, toButton;            // The buttons to set the 'From' and 'To'
    private ImageButton liveButton;                 // The button to toggle live mode
    private TextView titleView, detailView;         // The title and description in the slide panel
    /**
     * Holds the markers from the last completed plot. It stays empty until the first plot has
     * finished, and that emptiness is what triggers the first server request.
     */
    private List<Marker> markers = new ArrayList<>();
    private GridLayout linesPassingGrid;
    private View visibleView;
    private boolean panelExpanded;                  // Flag to indicate whether the panel is expanded or not
    /**
     * A copy of the last non-null list given to setupMap. A later call with null points re-plots
     * from this copy.
     */
    private ArrayList<Point> points;
    /**
     * Rebuilt on each setupMap call. It is filled by the first background pass and read only by
     * the second one, which starts after the first has finished.
     */
    private ArrayList<Point> outOfBoundsPoints;
    protected ViewListener mViewListener;
    private CustomListView autoCompleteListView; // The view which contains the auto completed results
    private SearchPointListAdapter searchListAdapter;
    private CustomSearchField searchField;

    /**
     * Listener interface used to communicate the events with the corresponding controller.
     */
    public interface ViewListener {
        /**
         * Returning true consumes the click, so the map skips its default marker behaviour.
         */
        boolean onMarkerClick(Marker marker);

        void onPanelSlide(View panel, float slideOffset);

        void onPanelExpanded();

        void onPanelCollapsed();

        void onFromBtnClicked();

        void onToBtnClicked();

        void onLiveBtnClicked();

        void onAutoCompleteListItemClick(int position);

        void onMarkersPlotted();

        void sendServerRequest();

        void onDismissAutoCompleteListBtnClicked();
    }

    /* Standard constructors */
    public LiveMapView(final Context context) {
        super(context);
    }

    public LiveMapView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public LiveMapView(final Context context, final AttributeSet attrs,
                       final int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Register / find all the View components used by this module.
     */
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Find the sliding up panel layout
        slidingPanel = (SlidingUpPanelLayout) findViewById(R.id.sliding_layout);
        visibleView = findViewById(R.id.visibleView);
        titleView = (TextView) slidingPanel.findViewById(R.id.title);
        detailView = (TextView) slidingPanel.findViewById(R.id.detail);
        linesPassingGrid = (GridLayout) findViewById(R.id.container_passing_lines);
        autoCompleteListView = (CustomListView) findViewById(R.id.list_autocomplete);

        // Register the from / to listener
        fromButton = (Button) slidingPanel.findViewById(R.id.live_map_from_btn);
        toButton = (Button) slidingPanel.findViewById(R.id.live_map_to_btn);
        liveButton = (ImageButton) slidingPanel.findViewById(R.id.live_map_live_btn);
        fromButton.setOnClickListener(this);
        toButton.setOnClickListener(this);
        liveButton.setOnClickListener(this);
        // Removes the default press elevation animation, which only exists from Lollipop on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            fromButton.setStateListAnimator(null);
            toButton.setStateListAnimator(null);
        }

        autoCompleteListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The listener must be registered through setViewListener before any of these
                // callbacks can fire. None of them checks it for null.
                mViewListener.onAutoCompleteListItemClick(position);
            }
        });

        autoCompleteListView.setOnEmptyListClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                mViewListener.onDismissAutoCompleteListBtnClicked();
            }
        });

        slidingPanel.setOverlayed(true);
    }

    @Override
    public void onClick(View v) {
        // While the panel is expanded, clicks on from, to and live are dropped.
        if (!panelExpanded) {
            if (v == fromButton) {
                mViewListener.onFromBtnClicked();
            } else if (v == toButton) {
                mViewListener.onToBtnClicked();
            } else if (v == liveButton) {
                mViewListener.onLiveBtnClicked();
            }
        }
    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        return mViewListener.onMarkerClick(marker);
    }

    public void setViewListener(ViewListener viewListener) {
        this.mViewListener = viewListener;
    }

    public static final float ZOOM_LEVEL = 15.5f;

    public void moveCamera(GoogleMap map, LatLng coordinate) {
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(coordinate, ZOOM_LEVEL));
    }

    public void setupMap(final SupportMapFragment mapFragment, final GoogleMap googleMap, ArrayList<Point> _points) {
        // Map setup
        if (_points != null) {
            // The copy keeps the background loop iterating a list that the caller's later edits
            // cannot change.
            points = new ArrayList<>(_points.size());
            points.addAll(_points);
        }

        // If no points were ever supplied, or the map is not ready, nothing is plotted and no
        // request is sent.
        if (googleMap != null && points != null) {
            setLocationBtn(mapFragment);
            // Create the marker options
            final LatLngBounds bounds = googleMap.getProjection().getVisibleRegion().latLngBounds;
            outOfBoundsPoints = new ArrayList<>();
            final ArrayList<Point> allPoints = points;
            final ArrayList<Point> outside = outOfBoundsPoints;
            // Plotting runs in two passes. Points inside the visible region are added first, so
            // the screen fills quickly, and the rest are added afterwards.
            new AsyncTask<ArrayList<MarkerOptions>, Void, ArrayList<MarkerOptions>>() {
                @Override
                protected ArrayList<MarkerOptions> doInBackground(ArrayList<MarkerOptions>... arrayLists) {
                    return buildMarkerOptions(arrayLists);
                }

                @Override
                protected void onPostExecute(ArrayList<MarkerOptions> markerOptions) {
                    addMarkers(markerOptions);
                }

                protected ArrayList<MarkerOptions> buildMarkerOptions(ArrayList<MarkerOptions>... arrayLists) {
                    final ArrayList<MarkerOptions> markerOptions = new ArrayList<MarkerOptions>();

                    for (int i = 0; i < allPoints.size(); i++) {
                        double lat = allPoints.get(i).getLatitude();
                        double lon = allPoints.get(i).getLongitude();
                        final LatLng coordinate = new LatLng(lat, lon);

                        if (bounds.contains(coordinate)) {
                            MarkerOptions options = new MarkerOptions();
                            options.position(coordinate);
                            options.data(allPoints.get(i));
                            options.icon(BitmapDescriptorFactory.fromResource(allPoints.get(i).getNeutralIconRes()));
                            markerOptions.add(options);
                        } else {
                            outside.add(allPoints.get(i));
                        }
                    }

                    return markerOptions;
                }

                protected void addMarkers(ArrayList<MarkerOptions> markerOptions) {
                    super.onPostExecute(markerOptions);

                    UiSettings uiSettings = googleMap.getUiSettings();
                    uiSettings.setZoomControlsEnabled(false);
                    googleMap.setOnMarkerClickListener(LiveMapView.this);

                    // Both permissions are checked because enabling the my-location layer without
                    // them raises a SecurityException.
                    if (ContextCompat.checkSelfPermission(getContext(), android.Manifest.permission.ACCESS_FINE_LOCATION)
                            == PackageManager.PERMISSION_GRANTED
                            && ContextCompat.checkSelfPermission(getContext(), android.Manifest.permission.ACCESS_COARSE_LOCATION)
                            == PackageManager.PERMISSION_GRANTED) {
                        googleMap.setMyLocationEnabled(true);
                        uiSettings.setMyLocationButtonEnabled(true);
                    }

                    // Add all markers from the above object
                    for (MarkerOptions o : markerOptions) {
                        googleMap.addMarker(o);
                    }

                    // Old markers are removed and the tracked list is refreshed once the last
                    // pass has added its markers.
                    if (outside.size() != 0)
                        // Build the marker options for the remaining markers which were out of bounds
                        new AsyncTask<ArrayList<MarkerOptions>, Void, ArrayList<MarkerOptions>>() {
                            @Override
                            protected ArrayList<MarkerOptions> doInBackground(ArrayList<MarkerOptions>... arrayLists) {
                                return buildOutOfBoundsOptions(arrayLists);
                            }

                            @Override
                            protected void onPostExecute(ArrayList<MarkerOptions> markerOptions) {
                                addOutOfBoundsMarkers(markerOptions);
                            }

                            protected ArrayList<MarkerOptions> buildOutOfBoundsOptions(ArrayList<MarkerOptions>... arrayLists) {
                                final ArrayList<MarkerOptions> markerOptions = new ArrayList<MarkerOptions>();

                                for (int i = 0; i < outside.size(); i++) {
                                    double lat = outside.get(i).getLatitude();
                                    double lon = outside.get(i).getLongitude();
                                    final LatLng coordinate = new LatLng(lat, lon);
                                    MarkerOptions options = new MarkerOptions();
                                    options.position(coordinate);
                                    options.data(outside.get(i));
                                    options.icon(BitmapDescriptorFactory.fromResource(outside.get(i).getNeutralIconRes()));
                                    markerOptions.add(options);
                                }

                                return markerOptions;
                            }

                            protected void addOutOfBoundsMarkers(ArrayList<MarkerOptions> markerOptions) {
                                super.onPostExecute(markerOptions);

                                for (MarkerOptions o : markerOptions) {
                                    googleMap.addMarker(o);
                                }

                                // An empty tracked list means this is the first plot, so live data
                                // is requested now.
                                if (markers.size() == 0)
                                    mViewListener.sendServerRequest();

                                // Remove the old markers
                                for (Marker m : markers) {
                                    m.remove();
                                }

                                // Keep track of the markers now on the map
                                markers = googleMap.getMarkers();

                                mViewListener.onMarkersPlotted();
                            }
                        }.execute();
                    else {
                        if (markers.size() == 0)
                            mViewListener.sendServerRequest();

                        for (Marker m : markers) {
                            m.remove();
                        }

                        markers = googleMap.getMarkers();

                        mViewListener.onMarkersPlotted();
                    }
                }

            }.execute();
        }
    }

    public void setLocationBtn(SupportMapFragment mapFragment) {
        if (mapFragment == null)
            return;

        // Set the icon of the location button
        try {
            // This reaches into the map fragment's own view tree by numeric id. Any failure here
            // is caught below, and only the icon change is skipped.
            View locationButton = ((View) mapFragment.getView().findViewById(1).getParent()).findViewById(2);
            ImageView locationImageView = (ImageView) locationButton;
            // Use the gray icon when network location is disabled
            if (KBLocationUtils.isNetworkLocationEnabled(getContext()))
                locationImageView.setImageDrawable(getContext().getResources().getDrawable(R.drawable.ic_me_large));
            else
                locationImageView.setImageDrawable(getContext().getResources().getDrawable(R.drawable.ic_me_large_gray));
        } catch (Throwable e) {
            e.printStackTrace();
        }

        // Returning false lets the map do its default move to the user's location. Returning true
        // consumes the click and shows the location error instead. The host context must be a
        // KBCoreActivity.
        mapFragment.getExtendedMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                if (googleMap != null) {
                    googleMap.setOnMyLocationButtonClickListener(new GoogleMap.OnMyLocationButtonClickListener() {
                        @Override
                        public boolean onMyLocationButtonClick() {
                            if (KBLocationUtils.isNetworkLocationEnabled(getContext()))
                                return false;
                            else {
                                KBLocationUtils.createLocationServiceError((KBCoreActivity) getContext());
                                return true;
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * Setup the sliding panel listener with the default animation.
     */
    public void setupSlidingPanel() {
        slidingPanel.setPanelSlideListener(new CustomPanelSlideListener() {
            // The value -1 means not yet recorded. The title's resting offset is taken on the
            // first slide callback.
            float titleStartY = -1;

            @Override
            public void onPanelSlide(View panel, float slideOffset) {
                super.onPanelSlide(panel, slideOffset);
                bringPanelToFront();
                // Record the default Y-coordinate for the title
                if (titleStartY == -1)
                    titleStartY = titleView.getTranslationY();
                // Show the swipe content frame
                if (slideOffset > 0.1f)
                    findViewById(R.id.swipe_content_frame).setVisibility(VISIBLE);

                // At slideOffset 0.25, the visible view and detail get alpha 0.75 and the swipe
                // frame gets 0.25. The detail shifts left by a quarter of getTextViewWidth() and
                // the title moves down 2.5 dp.
                final float alpha = 1 - slideOffset;
                // Fade out the visible view
                visibleView.setAlpha(alpha);
                // At full expansion the view becomes INVISIBLE, so it stops taking touches under
                // the panel.
                if (visibleView.getAlpha() == 0)
                    visibleView.setVisibility(INVISIBLE);
                else
                    visibleView.setVisibility(VISIBLE);
                findViewById(R.id.swipe_content_frame).setAlpha(slideOffset);
                // Set the detail panel scroll animation
                detailView.setTranslationX(-slideOffset * getTextViewWidth());
                detailView.setAlpha(alpha);
                // Move the title slightly
                titleView.setTranslationY(titleStartY + DeviceUtils.convertDpToPixel(10 * slideOffset, getContext()));

                mViewListener.onPanelSlide(panel, slideOffset);
            }

            @Override
            public void onPanelExpanded(View panel) {
                super.onPanelExpanded(panel);
                panelExpanded = true;
                // Sliding stays off while expanded. Collapsing goes through handleOnBackPressed,
                // which turns it back on first.
                slidingPanel.setSlidingEnabled(false);
                mViewListener.onPanelExpanded();
            }

            @Override
            public void onPanelCollapsed(View panel) {
                super.onPanelCollapsed(panel);
                panelExpanded = false;
                // Hide the swipe content frame
                findViewById(R.id.swipe_content_frame).setAlpha(0);
                findViewById(R.id.swipe_content_frame).setVisibility(GONE);
                slidingPanel.setSlidingEnabled(true);

                mViewListener.onPanelCollapsed();
            }
        });
    }

    /**
     * Manually show (re-open) the sliding panel.
     */
    public void showSlidingPanel(final SupportMapFragment mapFragment) {
        // This only acts when the panel is hidden, so repeated calls are harmless.
        if (slidingPanel.isPanelHidden()) {
            visibleView.setVisibility(VISIBLE);
            final OrangeMagicButton orangeMagicButton = getOrangeMagicButton();
            // The orange button is re-shown at alpha 0 and enabled, so it can be tapped before it
            // becomes visible.
            orangeMagicButton.showOrangeButtonWithAlpha(0f);
            getOrangeMagicButton().enableOrangeMagicButton(true);
            slidingPanel.showPanel();

            // Bring the panel back to the front
            bringPanelToFront();

            // Disable Sliding if the Live button is disabled
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    slidingPanel.setSlidingEnabled(liveButton.isEnabled());
                }
            }, 300);
        }
    }

    /**
     * Bring the slider and live view panel to the front.
     */
    private void bringPanelToFront() {
        slidingPanel.bringToFront();
        requestLayout();
    }

    /**
     * Get the orange magic button instance from the parent activity
     */
    private OrangeMagicButton getOrangeMagicButton() {
        return ((MainActivity) getContext()).getOrangeMagicButton();
    }

    /**
     * Manually hide the sliding panel.
     */
    public void hideSlidingPanel() {
        if (!slidingPanel.isPanelHidden()) {
            visibleView.setVisibility(View.INVISIBLE);
            slidingPanel.hidePanel();
            // On HTC devices, disable the magic button once the panel has been hidden
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    // Build.BRAND is matched case-sensitively, so only a lowercase "htc" takes
                    // this path. The 400 ms delay lets hidePanel run first.
                    if ((MainActivity) getContext() != null
                            && getOrangeMagicButton().isOrangeButtonVisible() && Build.BRAND.contains("htc")) {
                        final OrangeMagicButton orangeMagicButton = getOrangeMagicButton();
                        orangeMagicButton.enableOrangeMagicButton(false);
                        orangeMagicButton.setOrangeButtonAlpha(0);
                        bringPanelToFront();
                        slidingPanel.setSlidingEnabled(liveButton.isEnabled());
                    }
                }
            }, 400);
        }
    }


    /**
     * Sets the text for the title to display in the sliding panel.
     * Reduces the size of text when using low density screen.
     *
     * @param title The text to set to the title view
     */
    public void setDescriptionTitle(String title) {
        DisplayMetrics metrics = getContext().getResources().getDisplayMetrics();
        // DENSITY_HIGH is 240 dpi, so screens at 240 dpi or lower get 19 sp text. Higher densities
        // keep the size set in the layout.
        if (metrics.densityDpi <= DisplayMetrics.DENSITY_HIGH)
            titleView.setTextSize(19);
        titleView.setText(title);
    }

    /**
     * Sets the drawable icon to display next to the title in the sliding panel.
     *
     * @param iconId The id of a drawable in the resources to set as icon image.
     */
    public void setDescriptionIcon(int iconId) {
        titleView.setCompoundDrawablesWithIntrinsicBounds(iconId, 0, 0, 0);
    }

    /**
     * Sets the text for the detail to display in the sliding panel.
     *
     * @param text The text to set to the detail view
     */
    public void setDescriptionDetailText(String text) {
        detailView.setText(text);
    }

    /**
     * Get the text of the TITLE in the Description panel.
     *
     * @return The text as a {@link String}
     */
    public String getDescriptionTitleText() {
        return titleView.getText().toString();
    }

    /**
     * Get the text of the DETAIL in the Detail panel.
     *
     * @return The text as a {@link String}
     */
    public String getDescriptionDetailText() {
        return detailView.getText().toString();
    }

    /**
     * Compute the approximate amount of pixels that the {@link #detailView} has to scroll given the screen
     * width and title view width.
     *
     * @return the width in pixels.
     */
    public float getTextViewWidth() {
        // For example, a 1080 px wide screen, a 600 px wide title and a density of 3 give (1080 -
        // 600) / 2 - 30 = 210 px.
        return (DeviceUtils.getScreenDimens(getContext()).x - titleView.getWidth()) / 2 - DeviceUtils.convertDpToPixel(10, getContext());
    }

    /**
     * Handles the back press for this view.
     *
     * @return true if the back press was consumed
     */
    public boolean handleOnBackPressed(boolean atRootScreen) {
        // Collapse the sliding panel
        if (atRootScreen) {
            // Expansion disabled sliding, so it is re-enabled before collapsing.
            slidingPanel.setSlidingEnabled(true);
            slidingPanel.collapsePanel();
            return true;
        } else if (findViewById(R.id.list_autocomplete).getVisibility() == View.VISIBLE) {
            hideAutoCompleteListView();
            return true;
        }

        return false;
    }

    /**
     * Hide the progress bar
     */
    public void hideProgressBar() {
        findViewById(R.id.progressBar).setVisibility(GONE);
    }

    /**
     * Show the progress bar
     */
    public void showProgressBar() {
        findViewById(R.id.progressBar).setVisibility(VISIBLE);
    }

    /**
     * Removes the line icons from the line descriptor view
     */
    public void removeAllLineIcons() {
        linesPassingGrid.removeAllViews();
    }

    public GridLayout getLinesPassing() {
        return linesPassingGrid;
    }

    public void expandSlidingPanel() {
        if (!slidingPanel.isPanelExpanded())
            slidingPanel.expandPanel();
    }

    /**
     * Enable live mode button in live mode
     */
    public void enableLiveBtn() {
        findViewById(R.id.top_divider).setVisibility(VISIBLE);
        findViewById(R.id.bottom_divider).setVisibility(VISIBLE);
        slidingPanel.setSlidingEnabled(true);
        liveButton.setEnabled(true);
    }

    /**
     * Disable live mode button in live mode
     */
    public void disableLiveBtn() {
        findViewById(R.id.top_divider).setVisibility(INVISIBLE);
        findViewById(R.id.bottom_divider).setVisibility(INVISIBLE);
        slidingPanel.setSlidingEnabled(false);
        liveButton.setEnabled(false);
    }

    public void setupAutoCompleteListView(int searchMode, ArrayList<Point> busStops, ArrayList<Point> addresses, ArrayList<Point> pois) {
        // Search mode 0 builds the list without section headers.
        boolean hideHeaders = searchMode == 0;

        // The adapter is created once. Later calls only replace its items, so list position and
        // listeners are kept.
        if (searchListAdapter == null) {
            searchListAdapter = new SearchPointListAdapter(getContext(), R.layout.row_item_search_map, hideHeaders, mergePoints(busStops, addresses, pois));
            autoCompleteListView.setAdapter(searchListAdapter);
        } else {
            searchListAdapter.setNewListItems(hideHeaders, mergePoints(busStops, addresses, pois));
        }
    }

    private ArrayList<Point> mergePoints(ArrayList<Point> busStops, ArrayList<Point> addresses, ArrayList<Point> pois) {
        // The merge order is bus stops, addresses, then points of interest, and list positions
        // follow it. A null argument makes addAll throw NullPointerException.
        ArrayList<Point> mPoints = new ArrayList<>();
        mPoints.addAll(busStops);
        mPoints.addAll(addresses);
        mPoints.addAll(pois);
        return mPoints;
    }

    public void showAutoCompleteListView() {
        autoCompleteListView.setVisibility(VISIBLE);
    }

    public void hideAutoCompleteListView() {
        // setSearchField must have been called before this method runs. The text is cleared only
        // when non-empty.
        if (searchField.getText().length() > 0)
            searchField.clearText();
        // INVISIBLE rather than GONE, so the list keeps its layout space.
        autoCompleteListView.setVisibility(INVISIBLE);
    }

    public ListView getAutoListView() {
        return autoCompleteListView;
    }

    public Point getPointAtListPosition(int itemPosition) {
        return (Point) autoCompleteListView.getItemAtPosition(itemPosition);
    }

    public void setSearchField(CustomSearchField customSearchField) {
        searchField = customSearchField;
    }
}

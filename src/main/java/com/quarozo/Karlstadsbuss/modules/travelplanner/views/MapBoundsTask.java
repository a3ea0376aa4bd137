/*
 * Fits the map to a journey using a background step. doInBackground collects every path coordinate
 * into a LatLngBounds.Builder. onPostExecute, back on the main thread, adds the from and to
 * points, places the markers, moves the camera and hides the progress bar. When drawRoute is set
 * it also starts RoutePolylineTask, which reads lineWidth, pathParts and detailView from this
 * task.
 */
package com.quarozo.Karlstadsbuss.modules.travelplanner.views;

import android.os.AsyncTask;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.quarozo.Karlstadsbuss.modules.travelplanner.objects.JourneyPathPart;

import java.util.ArrayList;
import java.util.Iterator;

class MapBoundsTask extends AsyncTask {
    /**
     * Route width in pixels: 2 dp at the display density, so 6 px at density 3. It is set in
     * onPreExecute on the main thread before any background work.
     */
    public float lineWidth;
    final JourneyDetailView detailView;
    final ArrayList<JourneyPathPart> pathParts;
    final LatLng fromPoint;
    final LatLng toPoint;
    final boolean drawRoute;

    MapBoundsTask(JourneyDetailView detailView, ArrayList<JourneyPathPart> pathParts, LatLng fromPoint, LatLng toPoint, boolean drawRoute) {
        super();
        this.detailView = detailView;
        this.pathParts = pathParts;
        this.fromPoint = fromPoint;
        this.toPoint = toPoint;
        this.drawRoute = drawRoute;
    }

    @Override
    protected Object doInBackground(Object params[]) {
        return buildBounds((LatLngBounds.Builder[]) params);
    }

    @Override
    protected void onPostExecute(Object result) {
        applyBounds((LatLngBounds.Builder) result);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        lineWidth = 2f * detailView.getResources().getDisplayMetrics().density;
    }

    protected LatLngBounds.Builder buildBounds(LatLngBounds.Builder builders[]) {
        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        for (Iterator<JourneyPathPart> iterator = pathParts.iterator(); iterator.hasNext(); ) {
            JourneyPathPart pathPart = iterator.next();
            Iterator<LatLng> coordinates = pathPart.getCoordinates().iterator();
            while (coordinates.hasNext()) {
                LatLng latlng = coordinates.next();
                builder.include(latlng);
            }
        }

        return builder;
    }

    /**
     * Runs on the main thread. Including fromPoint and toPoint gives build() at least one point
     * even when every path part has no coordinates.
     */
    protected void applyBounds(LatLngBounds.Builder builder) {
        super.onPostExecute(builder);
        builder.include(fromPoint);
        builder.include(toPoint);
        final LatLngBounds bounds = builder.build();
        detailView.addFromAndToMarkers(fromPoint, toPoint);
        detailView.moveCameraToBounds(bounds);
        try {
            if (drawRoute) new RoutePolylineTask(this).execute();
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }

        detailView.moveCameraToBounds(bounds);
        detailView.hideProgressBar();
    }




}

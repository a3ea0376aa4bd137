package com.quarozo.Karlstadsbuss.modules.travelplanner.views;

import android.os.AsyncTask;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.quarozo.Karlstadsbuss.modules.travelplanner.objects.JourneyPathPart;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Collects every path coordinate into LatLngBounds off the UI thread. It then places the markers,
 * fits the camera, optionally starts RoutePolylineTask and hides the progress bar.
 */
class MapBoundsTask extends AsyncTask {
    public float lineWidth;
    final JourneyDetailView outerView;
    final ArrayList pathParts;
    final LatLng fromPoint;
    final LatLng toPoint;
    final boolean drawRoute;

    MapBoundsTask(JourneyDetailView detailview, ArrayList parts, LatLng pointfrom, LatLng pointto, boolean flag) {
        super();
        outerView = detailview;
        pathParts = parts;
        fromPoint = pointfrom;
        toPoint = pointto;
        drawRoute = flag;
    }

    @Override
    protected Object doInBackground(Object aobj[]) {
        return buildBounds((LatLngBounds.Builder[]) aobj);
    }

    @Override
    protected void onPostExecute(Object obj) {
        applyBounds((LatLngBounds.Builder) obj);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // Set on the UI thread before the work starts: 2dp in pixels, so density 3.0 gives 6px and
        // a 12px outline.
        lineWidth = (float) (2D * (double) outerView.getResources().getDisplayMetrics().density);
    }

    /**
     * The argument is ignored, and a fresh builder is always returned.
     */
    protected LatLngBounds.Builder buildBounds(LatLngBounds.Builder abuilder[]) {
        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        for (Iterator iterator = pathParts.iterator(); iterator.hasNext(); ) {
            JourneyPathPart journeypathpart = (JourneyPathPart) iterator.next();
            Iterator iterator1 = journeypathpart.getCoordinates().iterator();
            while (iterator1.hasNext()) {
                LatLng latlng = (LatLng) iterator1.next();
                builder.include(latlng);
            }
        }

        return builder;
    }

    protected void applyBounds(LatLngBounds.Builder builder) {
        super.onPostExecute(builder);
        // Including fromPoint and toPoint gives build() at least one point even when no part has
        // coordinates; LatLngBounds.Builder.build() throws if nothing was included.
        builder.include(fromPoint);
        builder.include(toPoint);
        final LatLngBounds bounds = builder.build();
        // The markers must exist before RoutePolylineTask finishes, because its onPostExecute
        // moves them.
        outerView.addFromAndToMarkers(fromPoint, toPoint);
        outerView.moveCameraToBounds(bounds);
        try {
            if (drawRoute) new RoutePolylineTask(this).execute();
        } catch (Throwable throwable1) {
            throwable1.printStackTrace();
        }

        outerView.moveCameraToBounds(bounds);
        outerView.hideProgressBar();
    }




}

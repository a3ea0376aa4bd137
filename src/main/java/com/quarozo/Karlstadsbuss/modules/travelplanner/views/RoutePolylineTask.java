package com.quarozo.Karlstadsbuss.modules.travelplanner.views;

import android.graphics.Color;
import android.os.AsyncTask;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.PolylineOptions;
import com.quarozo.Karlstadsbuss.modules.travelplanner.objects.JourneyPathPart;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Builds the route polylines off the UI thread and adds them to the map in onPostExecute. It reads
 * pathParts and lineWidth from the MapBoundsTask that started it.
 */
class RoutePolylineTask extends AsyncTask {

    final MapBoundsTask parentTask;
    private ArrayList<PolylineOptions> routeSegments;
    private PolylineOptions routeOutline;

    RoutePolylineTask(MapBoundsTask localObject) {
        super();
        routeSegments = new ArrayList<PolylineOptions>();
        parentTask = localObject;
        // The white outline (-1 is opaque white as an ARGB int) is twice the route width and
        // collects every coordinate pair of the whole route.
        routeOutline = new PolylineOptions().width(parentTask.lineWidth * 2.0F).color(-1).geodesic(false);
    }

    @Override
    protected Object doInBackground(Object aobj[]) {
        for (int j = 0; j < parentTask.pathParts.size(); j++) {
            for (int i = 0; i < ((JourneyPathPart) parentTask.pathParts.get(j)).getCoordinates().size() - 1; i++) {
                LatLng latlngFrom = (LatLng) ((JourneyPathPart) parentTask.pathParts.get(j)).getCoordinates().get(i);
                LatLng latlngTo = (LatLng) ((JourneyPathPart) parentTask.pathParts.get(j)).getCoordinates().get(i + 1);
                String pathColor = ((JourneyPathPart) parentTask.pathParts.get(j)).getHexColorCode();
                String lastColor = "";
                if (j != 0) {
                    lastColor = ((JourneyPathPart) parentTask.pathParts.get(j - 1)).getHexColorCode();
                }
                PolylineOptions routeSegment;
                // A pair joins the last polyline only when its part's colour equals the previous
                // part's colour; otherwise a new polyline is started, so part 0 always starts new
                // ones. The colour must be hex digits without '#', or Color.parseColor throws.
                if (pathColor.equals(lastColor) && !routeSegments.isEmpty()) {
                    routeSegment = (PolylineOptions) routeSegments.get(routeSegments.size() - 1);
                } else {
                    routeSegment = new PolylineOptions().width(parentTask.lineWidth).color(Color.parseColor("#"+ pathColor)).geodesic(false);
                    routeSegments.add(routeSegment);
                }


                // add the current segment to the white outline
                routeOutline.add(new LatLng(latlngFrom.latitude, latlngFrom.longitude), new LatLng(latlngTo.latitude, latlngTo.longitude));

                // Add this segment to the previous or new route config
                routeSegment.add(new LatLng(latlngFrom.latitude, latlngFrom.longitude), new LatLng(latlngTo.latitude, latlngTo.longitude));
            }
        }

        return null;
    }

    @Override
    protected void onPostExecute(Object aobj) {
        super.onPostExecute(aobj);
        // The markers move to the first coordinate of the first part and the last coordinate of
        // the last part. The to marker moves only when the last part has coordinates. fromMarker and
        // toMarker must already exist; MapBoundsTask adds them before starting this task.
        if (((JourneyPathPart) parentTask.pathParts.get(0)).getCoordinates().size() > 0) {
            LatLng latlngFrom = (LatLng) ((JourneyPathPart) parentTask.pathParts.get(0)).getCoordinates().get(0);
            JourneyPathPart journeypathpart = (JourneyPathPart) parentTask.pathParts.get(parentTask.pathParts.size() - 1);
            parentTask.outerView.fromMarker.setPosition(latlngFrom);
            if (journeypathpart.getCoordinates().size() > 0) {
                LatLng tolatlng = (LatLng) journeypathpart.getCoordinates().get(journeypathpart.getCoordinates().size() - 1);
                parentTask.outerView.toMarker.setPosition(tolatlng);
            }
            parentTask.outerView.googleMap.addPolyline(routeOutline);
            PolylineOptions routeSegment;
            // The loop's update clause adds each segment after iterator.next() has assigned it.
            for (Iterator iterator = routeSegments.iterator(); iterator.hasNext(); parentTask.outerView.googleMap.addPolyline(routeSegment)) {
                routeSegment = (PolylineOptions) iterator.next();
            }

        }
    }


}

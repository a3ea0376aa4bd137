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

    RoutePolylineTask(MapBoundsTask parentTask) {
        super();
        routeSegments = new ArrayList<PolylineOptions>();
        this.parentTask = parentTask;
        // The white outline is twice the route width and collects every coordinate pair of the
        // whole route.
        routeOutline = new PolylineOptions().width(parentTask.lineWidth * 2.0F).color(Color.WHITE).geodesic(false);
    }

    @Override
    protected Object doInBackground(Object params[]) {
        for (int j = 0; j < parentTask.pathParts.size(); j++) {
            for (int i = 0; i < parentTask.pathParts.get(j).getCoordinates().size() - 1; i++) {
                LatLng latlngFrom = parentTask.pathParts.get(j).getCoordinates().get(i);
                LatLng latlngTo = parentTask.pathParts.get(j).getCoordinates().get(i + 1);
                String pathColor = parentTask.pathParts.get(j).getHexColorCode();
                String lastColor = "";
                if (j != 0) {
                    lastColor = parentTask.pathParts.get(j - 1).getHexColorCode();
                }
                PolylineOptions routeSegment;
                // A pair joins the last polyline only when its part's colour equals the previous
                // part's colour; otherwise a new polyline is started, so part 0 always starts new
                // ones. The colour must be hex digits without '#', or Color.parseColor throws.
                if (pathColor.equals(lastColor) && !routeSegments.isEmpty()) {
                    routeSegment = routeSegments.get(routeSegments.size() - 1);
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
    protected void onPostExecute(Object result) {
        super.onPostExecute(result);
        // The markers move to the first coordinate of the first part and the last coordinate of
        // the last part. The to marker moves only when the last part has coordinates. fromMarker and
        // toMarker must already exist; MapBoundsTask adds them before starting this task.
        if (parentTask.pathParts.get(0).getCoordinates().size() > 0) {
            LatLng latlngFrom = parentTask.pathParts.get(0).getCoordinates().get(0);
            JourneyPathPart lastPart = parentTask.pathParts.get(parentTask.pathParts.size() - 1);
            parentTask.detailView.fromMarker.setPosition(latlngFrom);
            if (lastPart.getCoordinates().size() > 0) {
                LatLng latlngTo = lastPart.getCoordinates().get(lastPart.getCoordinates().size() - 1);
                parentTask.detailView.toMarker.setPosition(latlngTo);
            }
            parentTask.detailView.googleMap.addPolyline(routeOutline);
            PolylineOptions routeSegment;
            // The loop's update clause adds each segment after iterator.next() has assigned it.
            for (Iterator<PolylineOptions> iterator = routeSegments.iterator(); iterator.hasNext(); parentTask.detailView.googleMap.addPolyline(routeSegment)) {
                routeSegment = iterator.next();
            }

        }
    }


}

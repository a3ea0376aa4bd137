/*
 * Holds one colored stretch of a journey path: a list of Google Maps LatLng coordinates and a hex
 * color string, both replaceable through setters. The constructor stores the caller's list itself,
 * so later changes to that list show up here.
 */
package com.quarozo.Karlstadsbuss.modules.travelplanner.objects;

import com.google.android.gms.maps.model.LatLng;

import java.io.Serializable;
import java.util.ArrayList;

public class JourneyPathPart implements Serializable{

    private ArrayList<LatLng> coordinates;
    private String hexColorCode;

    public JourneyPathPart(String hexColorCode, ArrayList<LatLng> coordinates) {
        this.hexColorCode = hexColorCode;
        this.coordinates = coordinates;
    }

    public void setHexColorCode(String hexColorCode) {
        this.hexColorCode = hexColorCode;
    }

    public String getHexColorCode() {
        return hexColorCode;
    }

    public void setCoordinates(ArrayList<LatLng> coordinates) {
        this.coordinates = coordinates;
    }

    public ArrayList<LatLng> getCoordinates() {
        return coordinates;
    }

}

package com.quarozo.Karlstadsbuss.core.allpoints;

import java.util.ArrayList;

/**
 * The two result lists of an address search (tpap): addresses and points of interest.
 */
public class AddressAndPointsOfInterest {

    private ArrayList<Point> addresses;
    private ArrayList<Point> pointsOfInterest;

    public AddressAndPointsOfInterest(ArrayList<Point> addresses, ArrayList<Point> pointsOfInterest) {
        this.addresses = addresses;
        this.pointsOfInterest = pointsOfInterest;
    }

    public ArrayList<Point> getAddresses() {
        return addresses;
    }

    public ArrayList<Point> getPointsOfInterest() {
        return pointsOfInterest;
    }
}

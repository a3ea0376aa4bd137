/*
 * Parses a "tpap" reply into address and point-of-interest lists, reading records in order from
 * where the status record left off. Each section starts with a count, followed by that many groups
 * of name, id, latitude and longitude.
 */
package com.quarozo.Karlstadsbuss.core.http;

import com.quarozo.Karlstadsbuss.core.allpoints.AddressAndPointsOfInterest;
import com.quarozo.Karlstadsbuss.core.allpoints.Point;

import java.util.ArrayList;

/**
 * Parser for handling serverresponses called with tpap
 * <p/>
 */
public class SearchAddressParser extends Parser<AddressAndPointsOfInterest> {
    @Override
    public Response<AddressAndPointsOfInterest> parseResponseObject() {
        String name;
        int id, latitude, longitude, numberResults;
        ArrayList<Point> addressList, pointsOfInterestList;
        addressList = new ArrayList<>();

        /* Get number of matches for address */
        numberResults = parseInt();

        // Each match uses four records, so a count of 2 consumes 8. A count of 0 or less skips the
        // loop, and a short reply throws, which ResponseHandler catches.
        for (int i = 0; i < numberResults; i++) {

            name = parseString();
            id = parseInt();
            latitude = parseInt();
            longitude = parseInt();

            // Type 1 marks address entries; the POI loop below passes 2.
            Point point = new Point(id, 1, name, latitude, longitude, null);
            addressList.add(point);
        }


        pointsOfInterestList = new ArrayList<>();

        /* Get number of matches for POI */
        numberResults = parseInt();

        for (int i = 0; i < numberResults; i++) {

            name = parseString();
            id = parseInt();
            latitude = parseInt();
            longitude = parseInt();

            Point point = new Point(id, 2, name, latitude, longitude, null);
            pointsOfInterestList.add(point);
        }

        AddressAndPointsOfInterest addressAndPointsOfInterest = new AddressAndPointsOfInterest(addressList, pointsOfInterestList);

        // Keeps the raw string next to the parsed object so callers can write it to the cache.
        return new Response<>(getRawData(), addressAndPointsOfInterest);
    }
}

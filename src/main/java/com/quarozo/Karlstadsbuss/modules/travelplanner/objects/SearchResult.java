/*
 * Holds a search response: a result key and the journeys it returned. The constructor copies the
 * key onto each journey, so a single journey can later be handled without its SearchResult.
 * containsJourneyOfDate looks only at the first journey.
 */
package com.quarozo.Karlstadsbuss.modules.travelplanner.objects;

import java.io.Serializable;
import java.util.ArrayList;

public class SearchResult implements Serializable {

    private String journeyResultKey;
    private ArrayList<Journey> journeys;

    public SearchResult(String journeyResultKey, ArrayList<Journey> journeys) {
        this.journeyResultKey = journeyResultKey;
        this.journeys = journeys;
        for(Journey journey : journeys) {
            journey.setJourneyResultKey(journeyResultKey);
        }
    }

    public String getJourneyResultKey() {
        return journeyResultKey;
    }

    /**
     * Changes only this object's key; the journeys keep the key they were given in the
     * constructor, and setJourneys stamps nothing.
     */
    public void setJourneyResultKey(String journeyResultKey) {
        this.journeyResultKey = journeyResultKey;
    }

    public ArrayList<Journey> getJourneys() {
        return journeys;
    }

    public void setJourneys(ArrayList<Journey> journeys) {
        this.journeys = journeys;
    }

    /**
     * An empty list returns false. Otherwise only the first journey's departure day is compared,
     * and dateString must be yyyy-MM-dd.
     */
    public boolean containsJourneyOfDate(String dateString) {
        if(journeys.size() == 0) return false;
        Journey journey = journeys.get(0);
        return journey.departureIsOnDate(dateString);
    }
}

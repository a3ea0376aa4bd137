/*
 * Represents one trip in a search result, built from an ordered list of route links. The
 * constructor derives departure from the first link's start date and arrival from the last link's
 * end date. Getters reformat those two dates for display. From, to and via points and the result
 * key are set after construction; SearchResult sets the key. The class also defines the bundle
 * keys that SearchResultJourneyFragment uses for its arguments.
 */
package com.quarozo.Karlstadsbuss.modules.travelplanner.objects;

import com.quarozo.Karlstadsbuss.R;
import com.quarozo.Karlstadsbuss.core.allpoints.Point;
import com.quarozo.Karlstadsbuss.core.constants.CoreConstants;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

public class Journey implements Serializable {

    /**
     * Short argument keys used by SearchResultJourneyFragment when it fills the bundle for its
     * controller.
     */
    public final static String IDENTIFIER_NUM_LATER_JOURNEYS = "p8";
    public final static String IDENTIFIER_NUM_EARLIER_JOURNEYS = "p7";
    public final static String IDENTIFIER_DIRECTION = "p6";
    public final static String IDENTIFIER_DATE_TIME = "p5";
    public final static String IDENTIFIER_VIA_POINT_ID = "p4";
    public final static String IDENTIFIER_TO_POINT_TYPE = "p3";
    public final static String IDENTIFIER_TO_POINT_ID = "p2";
    public final static String IDENTIFIER_FROM_POINT_TYPE = "p1";
    public final static String IDENTIFIER_FROM_POINT_ID = "p0";

    /**
     * Keys under which the Gson JSON copies of the points are stored in the same bundle.
     */
    public final static String FROM_POINT = "fromPoint";
    public final static String TO_POINT = "toPoint";
    public final static String VIA_POINT = "viaPoint";

    private int sequenceNumber;
    private Point fromPoint;
    private Point toPoint;
    private Point viaPoint;
    private Date departureDateTime;
    private Date arrivalDateTime;
    private String totalTime;
    private int numChanges;
    private boolean possible;
    private ArrayList<RouteLink> routeLinks;
    private int journeyRealTimeIcon;
    private String journeyResultKey;
    private String salesRestriction;
    /**
     * Supplied by the caller and used only for hasDeviations and getDeviationPrio; it is separate
     * from the deviation lists inside the route links.
     */
    private int deviationPrio;

    /**
     * routeLinks must hold at least one link, or get(0) throws. With a single link, departure and
     * arrival both come from that link. A date string that does not start with the "yyyy-MM-dd
     * HH:mm" pattern makes the constructor throw ParseException.
     */
    public Journey(int sequenceNumber, String totalTime, int numChanges, ArrayList<RouteLink> routeLinks, int journeyRealTimeIcon, String salesRestriction, boolean possible, int deviationPrio) throws ParseException {
        this.sequenceNumber = sequenceNumber;
        this.totalTime = totalTime;
        this.numChanges = numChanges;
        this.routeLinks = routeLinks;
        this.possible = possible;
        this.journeyRealTimeIcon = journeyRealTimeIcon;
        this.salesRestriction = salesRestriction;
        this.deviationPrio = deviationPrio;

        // Parses in the device's default time zone, and the display getters format in that same
        // zone, so displayed times match the source strings.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");

        departureDateTime = dateFormat.parse(routeLinks.get(0).getFromDate());
        arrivalDateTime = dateFormat.parse(routeLinks.get(routeLinks.size() - 1).getToDate());
    }

    public void setFromPoint(Point fromPoint) {
        this.fromPoint = fromPoint;
    }

    public Point getFromPoint() {
        return fromPoint;
    }

    public void setToPoint(Point toPoint) {
        this.toPoint = toPoint;
    }

    public Point getToPoint() {
        return toPoint;
    }

    public int getSequenceNumber() {
        return sequenceNumber;
    }

    public String getTotalTime() {
        return totalTime;
    }

    public void setViaPoint(Point viaPoint) {
        this.viaPoint = viaPoint;
    }

    public Point getViaPoint() {
        return viaPoint;
    }

    public int getNumChanges() {
        return numChanges;
    }

    public ArrayList<RouteLink> getRouteLinks() {
        return routeLinks;
    }

    public int getJourneyRealTimeIcon() {
        return journeyRealTimeIcon;
    }

    public String getDepartureTime() {
        SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm");
        return dateFormat.format(departureDateTime);
    }

    public boolean isPossible() {
        return possible;
    }

    /**
     * The check runs against the device clock on every call and compares formatted day strings, so
     * the time of day is ignored. A departure on the calendar day after now returns the localized
     * "tomorrow" string. A departure two days out returns the plain yyyy-MM-dd string.
     */
    public String getDepartureDate() {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");

        //Get todays date and the date of tomorrow
        Date currentDate = new Date();
        Calendar c = Calendar.getInstance();
        c.setTime(currentDate);
        // Calendar.add rolls over month and year boundaries, so on the last day of a year
        // "tomorrow" is the first day of the next year.
        c.add(Calendar.DAY_OF_YEAR, 1);
        Date tomorrowDate = c.getTime();

        String dateToday = dateFormat.format(departureDateTime);
        String currentDateStr = dateFormat.format(currentDate);
        String currentDateStrPlusOne = dateFormat.format(tomorrowDate);

        if (dateToday.equals(currentDateStr)) {
            return CoreConstants.getAppContext().getString(R.string.search_depart_date_today);
        } else if (dateToday.equals(currentDateStrPlusOne)) {
            return CoreConstants.getAppContext().getString(R.string.search_depart_date_tomorrow);
        } else {
            return dateToday;
        }
    }

    public String getArrival() {
        SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm");
        return dateFormat.format(arrivalDateTime);
    }

    /**
     * Returns one line name per route link, in travel order, so the array length equals the number
     * of legs.
     */
    public String[] getLineConnections() {
        String[] lineConnectionsTemp = new String[routeLinks.size()];

        for (int i = 0; i < lineConnectionsTemp.length; i++) {
            lineConnectionsTemp[i] = routeLinks.get(i).getLineName();
        }
        return lineConnectionsTemp;
    }

    public void setJourneyResultKey(String journeyResultKey) {
        this.journeyResultKey = journeyResultKey;
    }

    public String getJourneyResultKey() {
        return journeyResultKey;
    }

    public String getSalesRestriction() {
        return salesRestriction;
    }

    /**
     * Uses the same minute-precision pattern the constructor parses, so this string round-trips
     * through the constructor format.
     */
    public String getFromDate() {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        return dateFormat.format(departureDateTime);
    }

    public String getToDate() {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        return dateFormat.format(arrivalDateTime);
    }

    /**
     * Compares only the day part; dateString must be in yyyy-MM-dd form or it never matches.
     */
    public boolean departureIsOnDate(String dateString) {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        String fromDateString = dateFormat.format(departureDateTime);
        return fromDateString.equals(dateString);
    }

    /**
     * Builds a new list on each call from all links' deviations. Collections.sort is stable, so
     * entries with equal priority keep their link order. For example, priorities 1, 3, 2 come out
     * as 3, 2, 1.
     */
    public ArrayList<Deviation> getDeviations() {
        ArrayList<Deviation> deviations = new ArrayList<>();
        for (RouteLink routeLink : routeLinks) {
            deviations.addAll(routeLink
                    .getDeviations());
        }
        Collections.sort(deviations, Collections.reverseOrder(new Comparator() {
            @Override
            public int compare(Object o1, Object o2) {
                return comparePriority((Deviation) o1, (Deviation) o2);
            }

            public int comparePriority(Deviation deviation1, Deviation deviation2) {
                // A plain three-way comparison of priorities; reverseOrder around it puts the
                // highest priority first.
                return deviation1.getPrio() == deviation2.getPrio() ? 0
                        : deviation1.getPrio() < deviation2.getPrio() ? -1 : 1;
            }
        }));
        return deviations;
    }

    /**
     * Answers from the deviationPrio passed to the constructor, not from the route links'
     * deviation lists.
     */
    public boolean hasDeviations() {
        return deviationPrio != 0;
    }

    public int getDeviationPrio() {
        return deviationPrio;
    }
}

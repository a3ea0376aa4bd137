package com.quarozo.Karlstadsbuss.core.constants;

import se.cytatia.bim.constants.BimConstants;
import se.cytatia.bim.constants.BimNetworkMessages;

/**
 * Constants dedicated to Bim common to all modes.
 */
public class Constants {

    public static boolean DEBUG = BimConstants.ALLOW_DEBUG;
    public static String SERVER_URL = BimConstants.SERVER_URL + "Konverter.ashx";
    public static final String GET_ALL_BUS_STOPS = "";
    public static final String GET_ADDRESS = "tpap";
    public static final String GET_BUS_STOP_DEPARTURES = "";
    public static final String GET_BUS_STOP_ROUTES = "";
    public static final String GET_JOURNEYS = "";
    public static final String GET_JOURNEY_MAP_PATH = "";
    public static final String GET_TIMETABLES = "";
    public static final String GET_TRAFFIC_INFO = "tpti";

    public static final int OK_FROM_SERVER = 200;

    public static final String FIRST_LAUNCH = "firstLaunch";

    /**
     * Key for transferring a list of bus departures
     */
    public static final String BUS_DEPARTURES_LIST_ID = "busDeparturesListId";

    /**
     * Key for transferring a list of bus routes
     */
    public static final String BUS_ROUTES_LIST_ID = "busRoutesListId";

    /**
     * Key for transferring a bus stop id
     */
    public static final String BUS_STOP_ID = "busStopId";

    /**
     * Key for transferring a bus route id
     */
    public static final String BUS_ROUTE_ID = "busRouteId";

    /**
     * Key for transferring a list of traffic infos
     */
    public static final String TRAFFIC_INFOS = "trafficInfoList";

    /**
     * The first time this Android device started the application.
     */
    public static final String FIRST_APPLICATION_START_DATE = "firstApplicationStartDate";






    /**
     * Returns a method name printed in a pretty way
     * @param methodName	the name of the method
     * @return the readable name of the method
     */
    public static String getPrettyMethodName(String methodName) {
        if(methodName.equals(GET_ALL_BUS_STOPS)) {
            return "GET_ALL_BUS_STOPS";
        }
        else if(methodName.equals(GET_BUS_STOP_DEPARTURES)) {
            return "GET_BUS_STOP_DEPARTURES";
        }
        else if(methodName.equals(GET_BUS_STOP_ROUTES)) {
            return "GET_BUS_STOP_ROUTES";
        }
        else if(methodName.equals(GET_ADDRESS)) {
            return "GET_ADDRESS";
        }
        else if(methodName.equals(GET_JOURNEYS)) {
            return "GET_JOURNEYS";
        }
        else if(methodName.equals(GET_JOURNEY_MAP_PATH)) {
            return "GET_JOURNEY_MAP_PATH";
        }
        else if(methodName.equals(GET_TIMETABLES)) {
            return "GET_TIMETABLES";
        }
        else if(methodName.equals(GET_TRAFFIC_INFO)) {
            return "GET_TRAFFIC_INFO";
        }
        else {
            return BimNetworkMessages.getPrettyName(methodName);
        }
    }
}

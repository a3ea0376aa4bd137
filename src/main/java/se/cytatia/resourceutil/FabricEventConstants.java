/*
 * Defines category and type pairs for analytics events and sends them through Crashlytics Answers.
 * Each constant is an instance: its category becomes the custom event name, and its type is
 * attached under the Type attribute. triggerFabricLoggingEvent sends one such pair.
 * triggerFabricFailureEvent sends a Failure event that carries a map of attributes supplied by the
 * caller. Both methods catch any Exception and only write it to the debug log, so a reporting
 * error is not passed back to the caller.
 */
package se.cytatia.resourceutil;

import android.util.Log;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;

import java.util.HashMap;

public class FabricEventConstants {

    /**
     * The event name used for failure reports, and the attribute key under which each pair's type
     * is sent.
     */
    public static final String ANSWER_FAILURE =  "Failure";
    public static final String ANSWER_TYPE = "Type";

    public static final String ANSWER_FAILURE_TYPE = "A failure occurred in";
    public static final String ANSWER_FAILURE_ERROR_TITLE = "Error title";
    public static final String ANSWER_FAILURE_ERROR_MESSAGE = "Error message";
    public static final String ANSWER_FAILURE_PHONE_MODEL = "Phone model";
    public static final String ANSWER_FAILURE_PHONE_OS_VERSION = "Phone OS version";
    public static final String ANSWER_FAILURE_BUILD_VERSION = "Build version";
    public static final String ANSWER_FAILURE_METHOD_NAME = "Method name";

    public static final String ANSWER_FAILURE_CONNECTIVITY_STATUS = "Connectivity status";
    public static final String ANSWER_FAILURE_CONNECTIVITY_CONNECTED = "Connected";
    public static final String ANSWER_FAILURE_CONNECTIVITY_NOT_CONNECTED = "Not connected";

    /**
     * Pairs with category Menu. For example, ANSWER_CATEGORY_MENU_TYPE_LIVE sends an event named
     * Menu with Type set to Live.
     */
    public static final FabricEventConstants ANSWER_CATEGORY_MENU_TYPE_LIVE = new FabricEventConstants("Menu", "Live");
    public static final FabricEventConstants ANSWER_CATEGORY_MENU_TYPE_SEARCH_JOURNEY = new FabricEventConstants("Menu", "SearchJourney");
    public static final FabricEventConstants ANSWER_CATEGORY_MENU_TYPE_FAVORITES = new FabricEventConstants("Menu", "Favorites");
    public static final FabricEventConstants ANSWER_CATEGORY_MENU_TYPE_BUY_TICKET = new FabricEventConstants("Menu", "BuyTicket");
    public static final FabricEventConstants ANSWER_CATEGORY_MENU_TYPE_PERIOD_TICKET = new FabricEventConstants("Menu", "PeriodTicket");
    public static final FabricEventConstants ANSWER_CATEGORY_MENU_TYPE_MY_TICKETS = new FabricEventConstants("Menu", "MyTickets");
    public static final FabricEventConstants ANSWER_CATEGORY_MENU_TYPE_TRAFFIC_INFO = new FabricEventConstants("Menu", "TrafficInformation");
    public static final FabricEventConstants ANSWER_CATEGORY_MENU_TYPE_TIMETABLES = new FabricEventConstants("Menu", "TimetablesAndMaps");
    public static final FabricEventConstants ANSWER_CATEGORY_MENU_TYPE_SETTINGS = new FabricEventConstants("Menu", "Settings");
    public static final FabricEventConstants ANSWER_CATEGORY_MENU_TYPE_CONTACT = new FabricEventConstants("Menu", "Contact");

    /**
     * StartScreen pairs. Their types match the Menu ones, except that Settings and Contact are
     * absent and Menu is added.
     */
    public static final FabricEventConstants ANSWER_CATEGORY_START_SCREEN_TYPE_LIVE = new FabricEventConstants("StartScreen", "Live");
    public static final FabricEventConstants ANSWER_CATEGORY_START_SCREEN_TYPE_SEARCH_JOURNEY = new FabricEventConstants("StartScreen", "SearchJourney");
    public static final FabricEventConstants ANSWER_CATEGORY_START_SCREEN_TYPE_FAVORITES = new FabricEventConstants("StartScreen", "Favorites");
    public static final FabricEventConstants ANSWER_CATEGORY_START_SCREEN_TYPE_BUY_TICKET = new FabricEventConstants("StartScreen", "BuyTicket");
    public static final FabricEventConstants ANSWER_CATEGORY_START_SCREEN_TYPE_PERIOD_TICKET = new FabricEventConstants("StartScreen", "PeriodTicket");
    public static final FabricEventConstants ANSWER_CATEGORY_START_SCREEN_TYPE_MY_TICKETS = new FabricEventConstants("StartScreen", "MyTickets");
    public static final FabricEventConstants ANSWER_CATEGORY_START_SCREEN_TYPE_TRAFFIC_INFO = new FabricEventConstants("StartScreen", "TrafficInformation");
    public static final FabricEventConstants ANSWER_CATEGORY_START_SCREEN_TYPE_TIMETABLES = new FabricEventConstants("StartScreen", "TimetablesAndMaps");
    public static final FabricEventConstants ANSWER_CATEGORY_START_SCREEN_TYPE_MENU = new FabricEventConstants("StartScreen", "Menu");

    /**
     * Search pairs, sent as events named Search.
     */
    public static final FabricEventConstants ANSWER_CATEGORY_SEARCH_TYPE_SEARCH = new FabricEventConstants("Search", "Search");
    public static final FabricEventConstants ANSWER_CATEGORY_SEARCH_TYPE_RECENT = new FabricEventConstants("Search", "Recent");
    public static final FabricEventConstants ANSWER_CATEGORY_SEARCH_TYPE_FAVORITE = new FabricEventConstants("Search", "Favorite");
    public static final FabricEventConstants ANSWER_CATEGORY_SEARCH_TYPE_JOURNEY_DETAIL = new FabricEventConstants("Search", "JourneyDetail");

    /**
     * Live pairs, sent as events named Live.
     */
    public static final FabricEventConstants ANSWER_CATEGORY_LIVE_TYPE_LIST = new FabricEventConstants("Live", "List");
    public static final FabricEventConstants ANSWER_CATEGORY_LIVE_TYPE_CLOSE_TO_ME = new FabricEventConstants("Live", "CloseToMe");
    public static final FabricEventConstants ANSWER_CATEGORY_LIVE_TYPE_FAVORITES = new FabricEventConstants("Live", "Favorites");
    public static final FabricEventConstants ANSWER_CATEGORY_LIVE_TYPE_DEPARTURES_LIST = new FabricEventConstants("Live", "DeparturesList");
    public static final FabricEventConstants ANSWER_CATEGORY_LIVE_TYPE_ROUTE_LIST = new FabricEventConstants("Live", "RouteList");

    /**
     * SearchChooseStation pairs, sent as events named SearchChooseStation with the second string
     * as the Type value.
     */
    public static final FabricEventConstants ANSWER_CATEGORY_SEARCH_CHOOSE_STATION_TYPE_TEXT = new FabricEventConstants("SearchChooseStation", "Text");
    public static final FabricEventConstants ANSWER_CATEGORY_SEARCH_CHOOSE_STATION_TYPE_MY_POSITION = new FabricEventConstants("SearchChooseStation", "MyPosition");
    public static final FabricEventConstants ANSWER_CATEGORY_SEARCH_CHOOSE_STATION_TYPE_MAP = new FabricEventConstants("SearchChooseStation", "Map");
    public static final FabricEventConstants ANSWER_CATEGORY_SEARCH_CHOOSE_STATION_TYPE_RECENT = new FabricEventConstants("SearchChooseStation", "Recent");
    public static final FabricEventConstants ANSWER_CATEGORY_SEARCH_CHOOSE_STATION_TYPE_FAVORITE = new FabricEventConstants("SearchChooseStation", "Favorite");

    /**
     * category becomes the CustomEvent name and type becomes the value of the Type attribute;
     * neither field changes after construction.
     */
    private String category;
    private String type;

    /**
     * Logs the pair at debug level, then sends a CustomEvent named by the category with a single
     * Type attribute. A null argument, or an exception thrown inside Answers, is caught and logged
     * as a debug message instead.
     */
    public static void triggerFabricLoggingEvent(FabricEventConstants fabricEventConstant) {
        try {
            Log.d("KBCoreActivity", "Sent fabric logging event: " + fabricEventConstant.getCategory() + " " + fabricEventConstant.getType());
            Answers.getInstance().logCustom(new CustomEvent(fabricEventConstant.getCategory())
                    .putCustomAttribute(FabricEventConstants.ANSWER_TYPE, fabricEventConstant.getType()));
        } catch (Exception e) {
            Log.d("KBCoreActivity", "Could not send Fabric log: " + e.getMessage());
        }
    }

    /**
     * Sends one event named Failure that carries each map entry as a custom attribute, added in
     * the HashMap's unspecified iteration order. A null map throws inside the try and is only
     * logged.
     */
    public static void triggerFabricFailureEvent(String failureType, HashMap<String, String> params) {
        try {
            CustomEvent customEvent = new CustomEvent(FabricEventConstants.ANSWER_FAILURE);
            // Iterates over the keys and fetches each value with get; an empty map yields a
            // Failure event with no attributes.
            for(String key : params.keySet()) {
                customEvent.putCustomAttribute(key, params.get(key));
            }
            Answers.getInstance().logCustom(customEvent);
        } catch (Exception e) {
            Log.d("KBCoreActivity", "Could not send Fabric failure event: " + e.getMessage());
        }
    }
    public String getType() {
        return type;
    }

    public String getCategory() {
        return category;
    }

    /**
     * Public, so callers can build pairs beyond the predefined constants and pass them to
     * triggerFabricLoggingEvent.
     */
    public FabricEventConstants(String category, String type) {
        this.category = category;
        this.type = type;
    }
}

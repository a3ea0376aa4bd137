/*
 * Represents one leg of a journey between two stops: stop ids, names and designations, line data,
 * deviations, a footnote and real-time icons and texts. Everything is set in the constructor, and
 * only the icon can change later. Dates are kept as raw "yyyy-MM-dd HH:mm" strings. Journey parses
 * the first and last leg's dates and reads every leg's line name and deviations.
 */
package com.quarozo.Karlstadsbuss.modules.travelplanner.objects;

import android.annotation.SuppressLint;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * Silences Android lint's warning about SimpleDateFormat being created without an explicit Locale.
 */
@SuppressLint("SimpleDateFormat")
public class RouteLink implements Serializable {

    private int fromStopId;
    private String fromStopName;
    /**
     * Journey's constructor parses this with "yyyy-MM-dd HH:mm". A differently formatted value
     * therefore makes Journey construction fail, even though getFromTime tolerates it.
     */
    private String fromDate;
    private boolean fromIsTimingPoint;
    private String fromDesignation;
    private int toStopId;
    private String toStopName;
    private String toDate;
    private boolean toIsTimingPoint;
    private String toDesignation;
    private boolean callTrip;
    private String lineType;
    private String lineName;
    private int icon;
    private String towards;
    /**
     * hasDeviations calls isEmpty on this list, so the constructor must receive a non-null list.
     */
    private ArrayList<Deviation> deviations;
    private String footNote;
    private String phoneNumberInFootNote;
    private int fromRealTimeIcon;
    private String fromRealTimeText;
    private int toRealTimeIcon;
    private String toRealTimeText;

    public RouteLink(int fromStopId, String fromStopName, String fromDate,
                     boolean fromIsTimingPoint, String fromDesignation, int toStopId,
                     String toStopName, String toDate, boolean toIsTimingPoint,
                     String toDesignation, boolean callTrip, String lineType,
                     String lineName, int icon, String towards, ArrayList<Deviation> deviations,
                     String footNote, String phoneNumberInFootNote, int fromRealTimeIcon, String fromRealTimeText, int toRealTimeIcon,
                     String toRealTimeText) {
        this.fromStopId = fromStopId;
        this.fromStopName = fromStopName;
        this.fromDate = fromDate;
        this.fromIsTimingPoint = fromIsTimingPoint;
        this.fromDesignation = fromDesignation;
        this.toStopId = toStopId;
        this.toStopName = toStopName;
        this.toDate = toDate;
        this.toIsTimingPoint = toIsTimingPoint;
        this.toDesignation = toDesignation;
        this.callTrip = callTrip;
        this.lineType = lineType;
        this.lineName = lineName;
        this.icon = icon;
        this.towards = towards;
        this.deviations = deviations;
        this.footNote = footNote;
        this.phoneNumberInFootNote = phoneNumberInFootNote;
        this.fromRealTimeIcon = fromRealTimeIcon;
        this.fromRealTimeText = fromRealTimeText;
        this.toRealTimeIcon = toRealTimeIcon;
        this.toRealTimeText = toRealTimeText;
    }

    public int getFromStopId() {
        return fromStopId;
    }

    public String getFromStopName() {
        return fromStopName;
    }

    /**
     * Reduces the stored date to hours and minutes; a value in the pattern with time 08:05 yields
     * "08:05". If the string does not start with the full pattern, for example a bare "13:45",
     * parsing fails. In that case the stack trace is printed and the raw string is returned
     * unchanged.
     */
    public String getFromTime() {

        try {
            Date time = new SimpleDateFormat("yyyy-MM-dd HH:mm").parse(fromDate);
            return new SimpleDateFormat("HH:mm").format(time);
        } catch (ParseException e) {
            e.printStackTrace();
            return fromDate;
        }
    }

    public String getFromDate() {
        return this.fromDate;
    }

    public boolean isFromIsTimingPoint() {
        return fromIsTimingPoint;
    }

    public String getFromDesignation() {
        return fromDesignation;
    }

    public int getToStopId() {
        return toStopId;
    }

    public String getToStopName() {
        return toStopName;
    }

    /**
     * Same conversion and fallback as getFromTime, applied to the arrival date string.
     */
    public String getToTime() {

        try {
            Date time = new SimpleDateFormat("yyyy-MM-dd HH:mm").parse(toDate);
            return new SimpleDateFormat("HH:mm").format(time);
        } catch (ParseException e) {
            e.printStackTrace();
            return toDate;
        }
    }

    public String getToDate() {
        return toDate;
    }

    public boolean isToIsTimingPoint() {
        return toIsTimingPoint;
    }

    public String getToDesignation() {
        return toDesignation;
    }

    public boolean isCallTrip() {
        return callTrip;
    }

    public String getLineType() {
        return lineType;
    }

    public String getLineName() {
        return lineName;
    }

    public int getIcon() {
        return icon;
    }

    /**
     * The icon is the only field that can change after construction.
     */
    public void setIcon(int icon) {
        this.icon = icon;
    }

    public String getTowards() {
        return towards;
    }

    public ArrayList<Deviation> getDeviations() {
        return deviations;
    }

    public String getFootNote() {
        return footNote;
    }

    public String getPhoneNumberInFootNote() {
        return phoneNumberInFootNote;
    }

    public int getFromRealTimeIcon() {
        return fromRealTimeIcon;
    }

    public String getFromRealTimeText() {
        return fromRealTimeText;
    }

    public int getToRealTimeIcon() {
        return toRealTimeIcon;
    }

    public String getToRealTimeText() {
        return toRealTimeText;
    }

    /**
     * True when this leg has at least one deviation.
     */
    public boolean hasDeviations() {
        return !deviations.isEmpty();
    }

}

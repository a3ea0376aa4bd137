/*
 * Holds a route name and time parsed from the server, and whether that time is already past; a
 * second constructor makes a spacer entry used only to pad a list. The departed flag is worked out
 * once, in the constructor, by comparing whole minutes, so a kept instance never updates it.
 */
package com.quarozo.Karlstadsbuss.modules.live;

import android.annotation.SuppressLint;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/*
 * Each instance of the class represents a bus route with a time. Each instance
 * has a name and a departure time.
 */

public class BusRoute implements Serializable
{

    public static final String IDENTIFIER_ROUTE_NAME = "RouteName";
    public static final String IDENTIFIER_ROUTE_NUMBER = "RouteNumber";
    public static final String IDENTIFIER_ROUTE_ID = "RouteID";
    public static final String IDENTIFIER_ROUTE_DESIGNATION = "RouteDesignation";

    private String name;
    private Date time;
    private boolean departed;
    private boolean mockedListviewCell;
    private int cellHeight;

    /**
     * Spacer entry: only the height and the mocked flag are set, while name and time stay null.
     */
    public BusRoute(int cellHeight) {
    	this.mockedListviewCell = true;
    	this.cellHeight = cellHeight;
    }
    
	public BusRoute(String name, Date time) {
		this.name = name;
		this.time = time;
		// Departed only when the route's minute is before the current minute; a null time gives 0,
		// so the flag is false.
		this.departed = computeTimeDiff() < 0;
	}

	private int computeTimeDiff() {
		return minutesBetween(getNowDate(), time);
	}
	
	@SuppressLint("SimpleDateFormat")
	private Date getNowDate() {	
		Calendar cal = Calendar.getInstance(TimeZone.getDefault());
		
		String dateFormat = "yyyy-MM-dd'T'HH:mm:SS";
		SimpleDateFormat sdf = new SimpleDateFormat(dateFormat);
		sdf.setCalendar(cal);		

		return cal.getTime();		
	}

	private int minutesBetween(Date d1, Date d2) {
		if (d1 == null || d2 == null)
			return 0;

		// Both instants are cut to whole epoch minutes before subtracting, so now 12:00:50 and a
		// time of 12:00:10 share a minute and give 0.
		return (int) (d2.getTime() / 60000 - d1.getTime() / 60000);
	}

	@SuppressLint("SimpleDateFormat")
	public String getTime() {
		SimpleDateFormat formatter = new SimpleDateFormat("HH:mm");		
		return formatter.format(time);
	}
	
	public String getName() {
		return name;
	}

	public boolean hasDeparted() {
		return departed;
	}


	public boolean isMockedListviewCell() {
		return mockedListviewCell;
	}
	
	public void setIsMockedListviewCell(boolean value) {
		this.mockedListviewCell = value;
	}

	public void setCellHeight(int cellHeight) {
		this.cellHeight = cellHeight;
	}

	public int getCellHeight() {
		return cellHeight;
	}
	

}

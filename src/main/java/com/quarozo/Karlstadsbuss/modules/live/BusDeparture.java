package com.quarozo.Karlstadsbuss.modules.live;

import android.annotation.SuppressLint;
import android.content.Context;

import com.quarozo.Karlstadsbuss.App;
import com.quarozo.Karlstadsbuss.R;
import com.quarozo.Karlstadsbuss.core.trafficinfo.TrafficInfo;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.TimeZone;

import se.cytatia.resourceutil.DeviationIcon;

/*
 * This class is used to hold all informations associated with an individual bus
 * departure point.
 */
@SuppressLint("SimpleDateFormat")
public class BusDeparture implements Serializable {
	/**
	 * Whole minutes from one minute after construction time. It is set only in the constructor, so
	 * it grows stale while the object is kept.
	 */
	private int timeDiff; // How many minutes until departure (may be negative)
	private boolean departed;
	/**
	 * False when the server sent "N". In that case departed is also false, and a countdown is
	 * shown as approximate.
	 */
	private boolean validDeparted; // Is departed attribute correct.
	public static final String IDENTIFIER_STOP_NAME = "StopName";
	public static final String IDENTIFIER_STOP_ID = "StopId";
	private String name;
	private int lineNumber;
	private String designation;

	public int getLineNumber() {
		return lineNumber;
	}

	public boolean hasDeparted() {
		return departed;
	}

	private Date departureTime;
	private String routeId;
	private boolean timePassed; // True if minutes passed. This means a delay. It could
						// just be that the department has departured already,
						// and that the bus can sit at current position for several minutes.
						// The attributed "departed" will be true in this case, thus only timePassed = true 
						// can save, us from fading out this elements in the list.
	
	private boolean mockedListviewCell;
	private int cellHeight;
	private ArrayList<TrafficInfo> trafficInfos;
	
	/**
	 * Placeholder row that only reserves cellHeight pixels. All departure fields stay null or
	 * zero, so isFadeCondition() is false for it.
	 */
	public BusDeparture(int cellHeight) {
		this.mockedListviewCell = true;
		this.cellHeight = cellHeight;
	}
	
	public BusDeparture(String name, int lineNumber, String designation, Date time, String routeId, boolean departed, boolean validDeparted) {
		this.name = name;
		this.departureTime = time;
		this.routeId = routeId;
		this.lineNumber = lineNumber;
		this.designation = designation;
		this.departed = departed;
		this.validDeparted = validDeparted;
		this.timeDiff = computeTimeDiff();
		this.timePassed = timeDiff < 0;
		
		// A confirmed departure whose time still lies ahead is moved one minute into the past, so
		// timePassed holds and timeDiff goes negative. Example: at 12:00:30 the time becomes
		// 11:59:30, and timeDiff is 11:59 - 12:01 = -2.
		if(departed && validDeparted && !timePassed) {
			timePassed = true;
			departureTime = getPastDate();
			timeDiff = computeTimeDiff();
		}
	}

	private Date getPastDate() {
		Calendar cal = Calendar.getInstance(TimeZone.getDefault());
		cal.add(Calendar.MINUTE, -1);
		
		return cal.getTime();
	}
	
	
	/**
	 * Counted from now plus one minute, so a bus due this minute or the next gives 0 or less and
	 * shows as now. Example: now 12:00:30 and departure 12:05:00 give 12:05 - 12:01 = 4.
	 */
	private int computeTimeDiff() {
		return minutesBetween(getFutureDate(), departureTime);
	}
	
	
	@SuppressLint("SimpleDateFormat")
	private Date getFutureDate() {	
		Calendar cal = Calendar.getInstance(TimeZone.getDefault());
		cal.add(Calendar.MINUTE, 1);
		
		String dateFormat = "yyyy-MM-dd'T'HH:mm:SS";
		SimpleDateFormat sdf = new SimpleDateFormat(dateFormat);
		sdf.setCalendar(cal);		

		return cal.getTime();		
	}
	
	/**
	 * Both times are floored to whole minutes since the epoch before subtracting, so seconds are
	 * ignored. A null date gives 0.
	 */
	private int minutesBetween(Date d1, Date d2) {
		if (d1 == null || d2 == null)
			return 0;

		return (int) (d2.getTime() / 60000 - d1.getTime() / 60000);
	}
	
	/*
	 * Returns string for listview time information. Two line string. No exact time formatting. 
	 * Something like "4 minutes
	 * (21:11)"
	 */
	public String getTimeStringForList() {
		
		SimpleDateFormat formatter = new SimpleDateFormat("HH:mm");				
		Context c = App.getInstance();
		StringBuilder timeString = new StringBuilder();
		StringBuilder timeString2 = new StringBuilder();
		
		// Zero and negative differences both show the "now" text.
		if(timeDiff == 0 || timeDiff < 0) 
			timeString.append(c.getString(R.string.departure_list_countdown_now)); // Depart now.
		else {
			timeString.append(timeDiff);			
			timeString.append(" "+c.getString(R.string.departure_list_countdown_part1_singular));
		}
		
		if(!hasDeparted()) {
			
			// The approximate prefix goes only on a countdown, never on the "now" text, and only
			// when the departed flag was unreliable.
			if(!validDeparted && !timeString.toString().equals(c.getString(R.string.departure_list_countdown_now))) {
				timeString.insert(0, c.getString(R.string.departure_list_countdown_approximatly) + " ");
			}
			
		} else {
			// For a departed bus the countdown line is dropped, leaving one line with the
			// past-tense text and the clock time.
			timeString.setLength(0);
			timeString2.append(" " + c.getString(R.string.departure_list_countdown_part2_past_tense) + " ");
		}
		
		timeString2.append(formatter.format(departureTime));
		
		String finalString;
		if(timeString.length() > 0) {
			String firstPart = timeString.toString();
			String secondPart = timeString2.toString();
			// The adapter's styleTimeText splits on this line break to give each line its own
			// font.
			finalString = firstPart + "\n" + secondPart;
		} else {
			finalString = timeString2.toString();
		}
		return finalString;
	}
	
	public String getName() {
		return name;
	}

	public String getDesignation() {
		return designation;
	}

	public String getRouteId() {
		return routeId;
	}

	public int getTimeDiff() {
		return timeDiff;
	}

	public boolean validHasDeparted() {
		return validDeparted;
	}

	public boolean hasTimePassed() {
		return this.timePassed;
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
	
	/*
	 * Should this element be faded?
	 */
	public boolean isFadeCondition() {
		return hasDeparted() && validHasDeparted();
	}

	public void setTrafficInfos(ArrayList<TrafficInfo> list) {
		trafficInfos = list;
	}
	
	public ArrayList<TrafficInfo> getTrafficInfos() {
		return this.trafficInfos;
	}

	/*
	 * The priority of the first disruption that has not been viewed. If all info has been viewed,
	 * DeviationIcon.GREYED_OUT is returned.
	 */
	public int getHighestUnshownPrio(HashSet<Integer> viewedEventIds) {
		// Returns the prio of the first unviewed entry in list order. trafficInfos must be set; a
		// null list throws here.
		for(int i = 0 ; i < trafficInfos.size() ; i++) {
			if(!(viewedEventIds.contains(trafficInfos.get(i).getEventId()))) {
				return trafficInfos.get(i).getPrio();
			}
		}
		
		return DeviationIcon.GREYED_OUT;
		
	}
	public static class BusDepartureTimeDiffComparator implements
			Comparator<BusDeparture> {

		@Override
		public int compare(BusDeparture arg0, BusDeparture arg1) {

			int result = 0;
			// Ascending by timeDiff. Equal values compare as 0, so Collections.sort keeps their
			// incoming order.
			if (arg0.getTimeDiff() < arg1.getTimeDiff())
				result = -1;
			else if (arg0.getTimeDiff() > arg1.getTimeDiff())
				result = 1;
			else {
				int sortA = arg0.getTimeDiff();
				int sortB = arg1.getTimeDiff();
			}

			return result;
		}
	}

}

package com.quarozo.Karlstadsbuss.core.trafficinfo;

import android.annotation.SuppressLint;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

/**
 * Transport object class to hold parsed data about traffic information
 */

@SuppressLint("SimpleDateFormat")
public class TrafficInfo {

	public static String VIEWED_EVENT_IDS_KEY = "eventidsviewedhasshset";
	private int eventId;
	private int[] linesAffected;
	private Date fromTime;
	private Date toTime;
	private String title;
	private String description;
	private int prio;
	
	public TrafficInfo(int eventId, int[] linesAffected, Date fromTime,
			Date toTime, String title, String description, int prio) {
		this.eventId = eventId;
		this.linesAffected = linesAffected;
		this.fromTime = fromTime;
		this.toTime = toTime;
		this.title = title;
		this.description = description;
		this.prio = prio;
	}

	/**
	 * Return a comparator that sorts the high prio traffic infos first.
	 */
	public static Comparator<? super TrafficInfo> getHighestPrioFirstComparator() {
		// reverseOrder flips the ascending prio comparison, so larger prio values sort first and
		// equal prios compare as 0. For example, prios 1, 3, 2 sort as 3, 2, 1.
		return Collections.reverseOrder(new Comparator<TrafficInfo>() {
			@Override
			public int compare(TrafficInfo lhs, TrafficInfo rhs) {
				return compareByPrio(lhs,rhs);
			}
			public int compareByPrio(TrafficInfo i1, TrafficInfo i2) {
				return i1.getPrio() == i2.getPrio() ? 0 : i1.getPrio() < i2.getPrio() ? -1 : 1;
			}
		});
	}

	public int getEventId() {
		return eventId;
	}
	public int[] getLinesAffected() {
		return linesAffected;
	}
	public String getTitle() {
		return title;
	}
	public String getDescription() {
		return description;
	}
	
	/**
	 * Returns only the date part, with the time of day dropped. A null time gives "", which
	 * happens when the parser could not read it.
	 */
	public String getFormattedFromTimeString() {
		if(fromTime == null) return "";
		return (new SimpleDateFormat("yyyy-MM-dd")).format(fromTime);
	}
	public String getFormattedToTimeString() {
		if(toTime == null) return "";
		return (new SimpleDateFormat("yyyy-MM-dd")).format(toTime);
	}
	public int getPrio() {
		return prio;
	}


	/**
	 * Returns whether the traffic info is active or not. A traffic info is active/running 
	 * from the fromTime until the toTime.
	 *
	 * @return true if currently active, false otherwise
	 */
	public boolean isActive() {
		// Both bounds are strict, so at exactly fromTime or toTime the info counts as inactive.
		Date now = new Date();
		return fromTime != null && toTime != null && fromTime.before(now) && toTime.after(now);
	}

}

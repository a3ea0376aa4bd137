package com.quarozo.Karlstadsbuss.core.allpoints;

import com.google.android.gms.maps.model.LatLng;
import com.quarozo.Karlstadsbuss.R;

import java.io.Serializable;
import java.text.DecimalFormat;
import java.util.Comparator;

import se.cytatia.kbcore.utils.coordinatetransformation.RT90Position;
import se.cytatia.kbcore.utils.coordinatetransformation.WGS84Position;

/**
 * The Point class is a container for a point of interest.
 * 
 * It implements the Serializable and storing points.
 */
public class Point implements Serializable {

	/**
	 * Constants for type declaration
	 */
	public static final int UNDEFINED = -1;
	/**
	 * Type codes stored in the type field. The icon getters and the favorite filters in
	 * PointHistory switch on these values.
	 */
	public static final int BUSSTOP = 0;
	public static final int ADDRESS = 1;
	public static final int POINT_OF_INTEREST = 2;
	public static final int COORDINATE = 3;

	
	//Points contains these properties
	private int id;
	private int type;
	private String name;
	private double latitude;
	private double longitude;
	/**
	 * Never null. Every constructor replaces a null argument with an empty array.
	 */
	private int[] linesPassing = new int[0];
	private boolean favorite;
	private boolean recent;

	//Points can be sorted with this key-string, for use with the SectionIndexers.
	private String sortString;


	/**
	 * Create a new Point with a LatLng.
	 * 
	 * @param id The internal id for the point.
	 * @param type Which type is the point, this Class contain all valid types as constants
	 * @param name The name of the point.
	 * @param latLng The coordinates of the point.
	 * @param linesPassing Which lines passing the point (if a BusStop) otherwise null.
	 */
	public Point(int id, int type, String name, LatLng latLng, int[] linesPassing) {
		this.id = id;
		this.type = type;
		this.name = name;
		this.linesPassing = linesPassing;
		if (linesPassing == null)
			this.linesPassing = new int[0];
		this.latitude = latLng.latitude;
		this.longitude = latLng.longitude;
	}

	/**
	 * Create a new Point without coordinates.
	 * 
	 * @param name The name of the point.
	 */
	public Point(String name) {
		// Goes through the RT90 constructor, so the coordinates are whatever RT90 (0, 0) converts
		// to, not a zero LatLng.
		this(0, UNDEFINED, name, 0, 0, null);
	}

	/**
	 * Create a new Point of Coordinate Type without id.
	 * 
	 * @param name The name of the point (e.g. "My position").
	 * @param latLng The coordinates as a LatLng.
	 */
	public Point(String name, LatLng latLng) {
		this(0, COORDINATE, name, latLng, null);
	}

	/**
	 * Creates a new Point with a LatLng. This constructor converts the RT90-coordinates
	 * to LatLng.
	 * 
	 * @param id The internal id for the point.
	 * @param type Which type is the point, this Class contain all valid types as constants
	 * @param name The name of the point.
	 * @param RT90x RT90 x-coordinate of the point.
	 * @param RT90y RT90 y-coordinate of the point.
	 * @param linesPassing Which lines passing the point (if a BusStop) otherwise null.
	 */
	public Point(int id, int type, String name, int RT90x, int RT90y, int[] linesPassing) {
		this(id, type, name, convertRT90ToLatLng(RT90x, RT90y), linesPassing);

	}

	/**
	 * Projects grid coordinates given in RT90 to WGS84 latitude and longitude, the system LatLng
	 * expects.
	 */
	private static LatLng convertRT90ToLatLng(int RT90x, int RT90y) {
		RT90Position rt90Position = new RT90Position(RT90x, RT90y);
		WGS84Position wgs84Position = rt90Position.toWGS84();
		return new LatLng(wgs84Position.getLatitude(), wgs84Position.getLongitude());
	}

	/**
	 * Calculate the distance between this point and a LatLng position
	 * using the Haversine formula.
	 * 
	 * @param fromLatlng The LatLng to calculate the distance to.
	 * @return distance in meters.
	 */
	public int getDistanceInMeters(LatLng fromLatlng) {

		LatLng toLatlng = new LatLng(latitude, longitude);

		Double uLat = fromLatlng.latitude;
		Double vLat = toLatlng.latitude;
		Double uLon = fromLatlng.longitude;
		Double vLon = toLatlng.longitude;

		// Use haversine formula to calculate distance between two LatLon positions
		Double dLat = Math.toRadians(vLat-uLat);
		Double dLon = Math.toRadians((vLon-uLon));

		Double a = Math.sin(dLat/2) * Math.sin(dLat/2) +
				Math.cos(Math.toRadians(uLat)) * Math.cos(Math.toRadians(vLat)) *
				Math.sin(dLon/2) * Math.sin(dLon/2);
		Double c = 2 * Math.asin(Math.sqrt(a));
		// 6371 is the Earth's mean radius in kilometres, so d is the great-circle distance in km.
		Double d = 6371 * c;

		// We're going to return metres, therefore multiply kilometre-semi-float by 1000
		// "####" rounds to whole metres
		return Integer.valueOf(new DecimalFormat("####").format((d % 1000) * 1000));
	}

	/**
	 * Get the distance to this Point as a pretty printed string.
	 * Meters if under 1000 meters or kilometers if over 1000 meters.
	 * 
	 * @param pos position to calculate the distance from.
	 * @return distance to this Point as String.
	 */
	public String getDistanceDisplayString(LatLng pos) {
		// Distances of 5 km and more are truncated, not rounded: 7800 m gives "ca 7 km". Below 1
		// km whole metres are shown: 640 m gives "ca 640 m".
		int dist = getDistanceInMeters(pos);
		double distKm = dist * 0.001;
		boolean showKm = distKm >= 1;

		if (distKm >= 5)
			return "ca " + (int)distKm + " km";

		if (showKm)
			return "ca " + String.format("%.1f", distKm).replace(",", ".") + " km";
		else
			return "ca " + dist + " m";
	}

	/**
	 * Calculates and sets the sortString of the point without any prefix, to handle calculated points. It sets
	 * only uppercase characters in the sortString.
	 */
	public void calculateSortString() {
		// A null name yields an empty sortString, so the alphabetical comparator never meets null
		// from this path.
		this.setSortString(this.name != null ? this.name.toUpperCase().trim() : "");
	}

	/**
	 * Return the sortString
	 */
	public String getSortString() {
		return sortString;
	}

	/**
	 * Set the point's sortString to be used in section-indexers, comparators and keeping track of the index level.
	 * @param sortString The string to use for sorting.
	 */
	public void setSortString(String sortString) {
		this.sortString = sortString;
	}

	/**
	 * @return the internal id of the point
	 */
	public int getId() {
		return id;
	}

	/**
	 * @return the type of the Point
	 */
	public int getType() {
		return type;
	}

	/**
	 * @return the short readable name of the Point
	 */
	public String getName() {
		return name;
	}

	/**
	 * @return latitude of the point
	 */
	public double getLatitude() {
		return latitude;
	}

	/**
	 * @return longitude of the point
	 */
	public double getLongitude() {
		return longitude;
	}

	public int getNeutralIconRes() {
		// A favorite gets the favorite marker whatever its type.
		if (favorite)
			return R.drawable.ic_marker_fav;

		if (type == BUSSTOP)
			return R.drawable.ic_marker_busstop_neutral;
		else if (type == ADDRESS)
			return R.drawable.ic_marker_address_neutral;
		else if (type == POINT_OF_INTEREST)
			return R.drawable.ic_marker_poi_neutral;
		else
			return R.drawable.ic_marker_default;
	}
	
	public int getSelectedIconRes() {
		if (favorite) 
			return R.drawable.ic_marker_fav;
			
		if (type == BUSSTOP)
			return R.drawable.ic_marker_busstop_selected;
		else if (type == ADDRESS)
			return R.drawable.ic_marker_address_selected;
		else if (type == POINT_OF_INTEREST)
			return R.drawable.ic_marker_poi_selected;
		else
			return R.drawable.ic_marker_default;
	}

	/**
	 * Returns 0 for COORDINATE and UNDEFINED points, so callers must treat 0 as "no icon".
	 */
	public int getInfoViewIconRes() {
		if (type == BUSSTOP)
			return R.drawable.ic_marker_busstop_small;
		else if (type == ADDRESS)
			return R.drawable.ic_marker_address_small;
		else if (type == POINT_OF_INTEREST)
			return R.drawable.ic_marker_poi_small;
		else
			return 0;
	}

	public int getSearchedPointIconRes() {
		if (type == BUSSTOP)
			return R.drawable.ic_marker_busstop_neutral_small;
		else if (type == ADDRESS)
			return R.drawable.ic_marker_address_neutral_small;
		else if (type == POINT_OF_INTEREST)
			return R.drawable.ic_marker_poi_neutral_small;
		else
			return 0;
	}
	public int[] getLinesPassing() {
		return this.linesPassing;
	}

	public boolean isCoordinate() {
		return this.type == COORDINATE;
	}

	/**
	 * Check if the point is equal to another point 
	 * 
	 * @params {@link Object} to compare to this Point.
	 */
	@Override
	public boolean equals(Object pointObj) {
		// Only name, id, coordinates and type are compared. The favorite, recent and lines-passing
		// values are ignored, so the same place matches whether or not it is marked recent. The
		// other point's name must be non-null.
		if (pointObj instanceof Point) {
			Point point = (Point)pointObj;
			boolean isEqual = true;
			
			isEqual = isEqual && point.name.equals(this.name);
			isEqual = isEqual && point.id == this.id;
			isEqual = isEqual && point.getLatitude() == this.latitude && point.getLongitude() == this.longitude;
			isEqual = isEqual && point.getType() == this.type;
			
			return isEqual;
		}
		return false;
	}

	/**
	 * Return a boolean that represent if this {@link Point} is marked as a favorite or not
	 * @return {@code true} if this Point is a favorite, otherwise {@code false}.
	 */
	public boolean isFavorite() {
		return favorite;
	}

	/**
	 * Set the property of favorite for this {@link Point}
	 * @param favorite : boolean that determine if the point is a favorite or not
	 */
	public void setFavorite(boolean favorite) {
		this.favorite = favorite;
	}

	/**
	 * Determine if the {@link Point} is recently used
	 * @return a boolean that determine if the {@link Point} is recently used
	 */
	public boolean isRecent() {
		return recent;
	}

	/**
	 * Set if ths Point is marked as recent
	 * @param isRecent a boolean that determine if the {@link Point} is marked as recently used
	 */
	public void setIsRecent(boolean isRecent) {
		this.recent = isRecent;
	}

	/**
	 * Comparator used to sort Points by distance from an origin.
	 */
	public static class PointDistanceComparator implements Comparator<Point> {
		private LatLng origin;

		/**
		 * Create a new Comparator for Points
		 * 
		 * @param origin the origin position to measure distance from.
		 */
		public PointDistanceComparator(LatLng origin) {
			this.origin = origin;
		}

		@Override
		public int compare(Point point1, Point point2) {
			// Ascending order, nearest first. Each comparison recomputes both distances from
			// origin.
			return point1.getDistanceInMeters(origin) - point2.getDistanceInMeters(origin);

		}
	}

	/**
	 * IndexSectionListItemComparator used to sort Points alphabetically.
	 */
	public static class IndexSectionListItemComparator implements Comparator<Point> {
		@Override
		public int compare(Point item1, Point item2) {
			// Both points need a non-null sortString, for example from calculateSortString(), or
			// this throws NullPointerException.
			return item1.getSortString().compareTo(item2.getSortString());
		}
	}
}

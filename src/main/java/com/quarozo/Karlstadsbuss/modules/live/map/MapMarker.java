/*
 * Mutable holder for one map marker's id, name, detail text and latitude/longitude, filled by the
 * constructor and changed field by field through plain getters and setters.
 */
package com.quarozo.Karlstadsbuss.modules.live.map;

/**
 * Class which represent an associated marker on the map
 */
public class MapMarker {
	private String id, name, detail;
	private double latitude, longitude;
	
	
	/**
	 * Stores all five arguments as given without any checks, so null strings or out-of-range
	 * coordinates are kept unchanged.
	 */
	public MapMarker(String id, String name, String detail, double latitude,
			double longitude) {
		this.id = id;
		this.name = name;
		this.detail = detail;
		this.latitude = latitude;
		this.longitude = longitude;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDetail() {
		return detail;
	}

	public void setDetail(String detail) {
		this.detail = detail;
	}

	public double getLatitude() {
		return latitude;
	}

	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}	
}

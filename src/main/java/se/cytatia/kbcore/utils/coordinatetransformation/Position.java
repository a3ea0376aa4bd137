/*
 * Abstract base holding a latitude and longitude pair and the grid they are expressed in;
 * subclasses reach all three fields directly.
 */
package se.cytatia.kbcore.utils.coordinatetransformation;

public abstract class Position {
	public enum Grid {
		RT90, WGS84, SWEREF99
	}

	protected Grid gridFormat;
	protected double latitude;
	protected double longitude;

	public Position(double latitude, double longitude, Grid gridFormat) {
		this.latitude = latitude;
		this.longitude = longitude;
		this.gridFormat = gridFormat;
	}

	/**
	 * Coordinates stay 0.0 until a subclass assigns them.
	 */
	public Position(Grid gridFormat) {
		this.gridFormat = gridFormat;
	}

	public Position() {

	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}
}

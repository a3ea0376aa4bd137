package se.cytatia.kbcore.utils.coordinatetransformation;

/**
 * A position in WGS84, latitude and longitude in decimal degrees.
 */
public class WGS84Position extends Position {

	public WGS84Position(double latitude, double longitude) {
		super(latitude, longitude, Grid.WGS84);
	}
}

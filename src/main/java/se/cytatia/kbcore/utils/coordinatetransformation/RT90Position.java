/*
 * Converts an RT90 grid position to WGS84 degrees. The inherited latitude and longitude fields
 * carry the grid's northing and easting in metres. toWGS84 first removes the false offsets and
 * divides by the scaled arc radius. It then strips the Krüger series terms to reach conformal
 * latitude, and corrects that to geodetic latitude with a series in sin phi.
 */
package se.cytatia.kbcore.utils.coordinatetransformation;

/**
 * A position in RT90 2.5 gon V, x northing and y easting in metres.
 */
public class RT90Position extends Position {

	// GRS80 and the RT90 2.5 gon V projection.
	private static final double AXIS = 6378137.0;
	private static final double FLATTENING = 1.0 / 298.257222101;
	private static final double CENTRAL_MERIDIAN = 15.0 + 48.0 / 60.0 + 22.624306 / 3600.0;
	private static final double SCALE = 1.00000561024;
	private static final double FALSE_NORTHING = -667.711;
	private static final double FALSE_EASTING = 1500064.274;

	public RT90Position(double x, double y) {
		super(x, y, Grid.RT90);
	}

	/**
	 * Converts to WGS84 by the inverse Gauss-Krüger projection.
	 */
	public WGS84Position toWGS84() {
		// e2 is the eccentricity squared and n the third flattening; every series coefficient
		// below is built from these two.
		double e2 = FLATTENING * (2.0 - FLATTENING);
		double n = FLATTENING / (2.0 - FLATTENING);
		// aRoof is the meridian arc radius from a series in n; SCALE times aRoof turns metres into
		// an angle in radians.
		double aRoof = AXIS / (1.0 + n) * (1.0 + n * n / 4.0 + n * n * n * n / 64.0);
		double delta1 = n / 2.0 - 2.0 * n * n / 3.0 + 37.0 * n * n * n / 96.0 - n * n * n * n / 360.0;
		double delta2 = n * n / 48.0 + n * n * n / 15.0 - 437.0 * n * n * n * n / 1440.0;
		double delta3 = 17.0 * n * n * n / 480.0 - 37 * n * n * n * n / 840.0;
		double delta4 = 4397.0 * n * n * n * n / 161280.0;

		// aStar to dStar carry conformal latitude back to geodetic latitude, as a series in e2 up
		// to its fourth power.
		double aStar = e2 + e2 * e2 + e2 * e2 * e2 + e2 * e2 * e2 * e2;
		double bStar = -(7.0 * e2 * e2 + 17.0 * e2 * e2 * e2 + 30.0 * e2 * e2 * e2 * e2) / 6.0;
		double cStar = (224.0 * e2 * e2 * e2 + 889.0 * e2 * e2 * e2 * e2) / 120.0;
		double dStar = -(4279.0 * e2 * e2 * e2 * e2) / 1260.0;

		double lambdaZero = Math.toRadians(CENTRAL_MERIDIAN);
		// Here latitude holds the northing and longitude the easting; the false offsets must come
		// off before the scaling.
		double xi = (latitude - FALSE_NORTHING) / (SCALE * aRoof);
		double eta = (longitude - FALSE_EASTING) / (SCALE * aRoof);
		double xiPrim = xi
				- delta1 * Math.sin(2.0 * xi) * Math.cosh(2.0 * eta)
				- delta2 * Math.sin(4.0 * xi) * Math.cosh(4.0 * eta)
				- delta3 * Math.sin(6.0 * xi) * Math.cosh(6.0 * eta)
				- delta4 * Math.sin(8.0 * xi) * Math.cosh(8.0 * eta);
		double etaPrim = eta
				- delta1 * Math.cos(2.0 * xi) * Math.sinh(2.0 * eta)
				- delta2 * Math.cos(4.0 * xi) * Math.sinh(4.0 * eta)
				- delta3 * Math.cos(6.0 * xi) * Math.sinh(6.0 * eta)
				- delta4 * Math.cos(8.0 * xi) * Math.sinh(8.0 * eta);
		// phiStar is the conformal latitude and deltaLambda the angle east of the central
		// meridian, both in radians.
		double phiStar = Math.asin(Math.sin(xiPrim) / Math.cosh(etaPrim));
		double deltaLambda = Math.atan(Math.sinh(etaPrim) / Math.cos(xiPrim));
		double lonRadian = lambdaZero + deltaLambda;
		double sinPhi = Math.sin(phiStar);
		double latRadian = phiStar + sinPhi * Math.cos(phiStar)
				* (aStar + bStar * Math.pow(sinPhi, 2) + cStar * Math.pow(sinPhi, 4) + dStar * Math.pow(sinPhi, 6));

		// Both values leave in radians and are converted to decimal degrees.
		return new WGS84Position(Math.toDegrees(latRadian), Math.toDegrees(lonRadian));
	}
}

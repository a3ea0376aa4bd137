/*
 * Turns a "major.minor.revision" version string into one long and compares two such strings, with
 * separate return codes for empty and unparsable input.
 */
package se.cytatia.bim.util.datastructure;

import android.text.TextUtils;

public class VersionStringUtils
{
	public static long getVersionNumber(String version)
	{
		long result = -1;
		try
		{
			int markerPosition, beginIndex;
			markerPosition = version.indexOf('.');
			// A missing dot makes indexOf return -1 and substring throw; the catch turns that into
			// the result -1, as it does for non-numeric parts or any part above 255.
			int major = Integer.parseInt(version.substring(0, markerPosition));
			beginIndex = markerPosition + 1;
			markerPosition = version.indexOf('.', beginIndex);
			int minor = Integer.parseInt(version.substring(beginIndex, markerPosition));
			beginIndex = markerPosition + 1;
			int revision = Integer.parseInt(version.substring(beginIndex));
			if ((major > 255) || (minor > 255) || (revision > 255))
				throw new NumberFormatException();
			// Each part takes 8 bits, so "1.2.3" gives 65536 + 512 + 3 = 66051.
			result = major * 65536 + minor * 256 + revision;
		}
		catch (NumberFormatException | IndexOutOfBoundsException nfe)
		{
		}
		return result;
	}

	public static int compareVersions(String versionA, String versionB)
	{
		if (TextUtils.isEmpty(versionA) && !TextUtils.isEmpty(versionB))
			return -1;

		if (!TextUtils.isEmpty(versionA) && TextUtils.isEmpty(versionB))
			return 1;

		if (TextUtils.isEmpty(versionA) && TextUtils.isEmpty(versionB))
			return 0;

		long versionANumber = getVersionNumber(versionA);
		long versionBNumber = getVersionNumber(versionB);
		// -2 means A failed to parse and is returned even when both fail; -3 means only B failed.
		if (versionANumber < 0)
			return -2;
		if (versionBNumber < 0)
			return -3;

		return (versionANumber < versionBNumber) ? -1 : ((versionANumber == versionBNumber) ? 0 : 1);
	}

}

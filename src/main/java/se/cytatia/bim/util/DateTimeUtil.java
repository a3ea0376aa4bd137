/*
 * Turns UTC epoch milliseconds into text in the server's time zone or in UTC, and shifts or splits
 * timestamps. Each call builds its own SimpleDateFormat, so no formatter is shared across threads.
 */
package se.cytatia.bim.util;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

import se.cytatia.bim.timekeeping.TimeKeeper;

/**
 * util methods for retrieving various forms of formatted date time string
 */
public class DateTimeUtil {

	public static String getServerLocalTimeFromUtc(long utcMillis) {
		SimpleDateFormat dateTimeFormat = new SimpleDateFormat("HH:mm", new Locale("en"));
		dateTimeFormat.setTimeZone(TimeKeeper.getServerTimeZone());
		return dateTimeFormat.format(utcMillis);
	}

	public static String getServerLocalDateTimeFromUtc(long utcMillis) {
		// With a server zone one hour ahead of UTC, 0 ms formats as 1970-01-01 01:00.
		SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyy-MM-dd HH:mm", new Locale("en"));
		dateTimeFormat.setTimeZone(TimeKeeper.getServerTimeZone());
		return dateTimeFormat.format(utcMillis);
	}

	public static String getDateTimeInUtc(long utcMillis) {
		SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyy-MM-dd HH:mm", new Locale("en"));
		dateTimeFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
		return dateTimeFormat.format(utcMillis);
	}

	public static int getSeconds(long utcMillis) {
		final Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(utcMillis);
		return calendar.get(Calendar.SECOND);
	}

	public static long convertToTimeZoneMillis(long utcMillis, TimeZone timeZone) {
		if (timeZone == null) {
			return utcMillis;
		}
		// getOffset includes daylight saving at that instant, so an offset of one hour adds
		// 3,600,000 ms; the result is no longer a true UTC instant.
		return utcMillis + timeZone.getOffset(utcMillis);
	}

	public static String getUnspecifiedTimeZoneDateTime(long utcMillis) {
		return getDateTimeInUtc(utcMillis);
	}

	public static String getUnspecifiedTimeZoneFullDateTime(long utcMillis) {
		// Seconds and milliseconds are joined by a colon, so 1500 ms gives 1970-01-01
		// 00:00:01:500.
		SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyy-MM-dd HH:mm:ss:SSS", new Locale("en"));
		dateTimeFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
		return dateTimeFormat.format(utcMillis);
	}
}

/*
 * Converts between epoch milliseconds, strict "yyyy-MM-dd HH:mm:ss" text and calendar fields in
 * the default time zone, and builds sortable numeric keys from dates. Text that will not parse
 * counts as 0, so the comparisons treat it as earlier than any parsed time.
 */
package com.tortemex.selfdriving.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * Times are milliseconds since the epoch, and "yyyy-MM-dd HH:mm:ss" in the device's time zone as
 * text. Months are 1 to 12. Text that is no such time, such as the "0000-00-00 00:00:00" that
 * stands for "never", reads as 0, before every real time.
 */
public class TimeUtils {

	private static final String READABLE_FORMAT = "yyyy-MM-dd HH:mm:ss";

	/**
	 * A new format for every call, so no instance is shared between threads. Non-lenient parsing
	 * rejects fields out of range, such as month 0.
	 */
	private static SimpleDateFormat readableFormat() {
		SimpleDateFormat format = new SimpleDateFormat(READABLE_FORMAT, Locale.US);
		format.setLenient(false);
		return format;
	}

	private static Calendar calendar(long timestamp) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(timestamp);
		return calendar;
	}

	public static String readableTimeFromTimestamp(long timestamp) {
		return readableFormat().format(timestamp);
	}

	public static long timestampFromReadableTime(String readableTime) {
		if (readableTime == null) {
			return 0;
		}
		try {
			// Parsed times before the epoch are raised to 0, as unreadable text is.
			return Math.max(0, readableFormat().parse(readableTime).getTime());
		} catch (ParseException e) {
			return 0;
		}
	}

	/** A key that orders dates by day. */
	public static long timestampFormData(int year, int month, int day) {
		// Concatenates the decimal digits. For example, month 3 and day 7 add 307 to year times
		// 10000, so numeric order is date order when month and day are in range.
		return year * 10000L + month * 100L + day;
	}

	/** A key that orders dates by hour. */
	public static long timestampFormData(int year, int month, int day, int hour) {
		// Appends two hour digits, so hour 9 on that day gives the day key times 100 plus 9.
		return timestampFormData(year, month, day) * 100L + hour;
	}

	public static long timestampFromDate(int year, int month, int day, int hour, int minute) {
		Calendar calendar = Calendar.getInstance();
		// clear zeroes the seconds and milliseconds; without it they would come from the current
		// time. Calendar months start at 0, so 1 is subtracted.
		calendar.clear();
		calendar.set(year, month - 1, day, hour, minute);
		return calendar.getTimeInMillis();
	}

	public static int yearFromTimestamp(long timestamp) {
		return calendar(timestamp).get(Calendar.YEAR);
	}

	public static int monthFromTimestamp(long timestamp) {
		// Calendar months start at 0, so 1 is added to give 1 to 12.
		return calendar(timestamp).get(Calendar.MONTH) + 1;
	}

	public static int dayOfMonthFromTimestamp(long timestamp) {
		return calendar(timestamp).get(Calendar.DAY_OF_MONTH);
	}

	public static int hourOfDayFromTimestamp(long timestamp) {
		return calendar(timestamp).get(Calendar.HOUR_OF_DAY);
	}

	public static int minuteOfHourFromTimestamp(long timestamp) {
		return calendar(timestamp).get(Calendar.MINUTE);
	}

	/** True when time a is later than time b. */
	public static boolean latterThan(String a, String b) {
		return timestampFromReadableTime(a) > timestampFromReadableTime(b);
	}

	/** True when time a is earlier than time b. */
	public static boolean earlyThan(String a, String b) {
		return timestampFromReadableTime(a) < timestampFromReadableTime(b);
	}
}

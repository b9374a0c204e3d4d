/*
 * Checks TimeUtils conversions. A timestamp built from date fields formats as yyyy-MM-dd HH:mm:ss
 * and parses back to the same value, and the field getters count months from one. The all-zero
 * text and "null" both parse to one sentinel that is earlier than real dates. The day and hour
 * keys from timestampFormData keep calendar order across month and year ends.
 */
package com.tortemex.selfdriving.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TimeUtilsTest {

    @Test
    public void readableTimeRoundTripsAndFieldsCountMonthsFromOne() {
        // Month 6 is June here, which is why the formatted text reads 06 and monthFromTimestamp
        // gives 6 back.
        long time = TimeUtils.timestampFromDate(2015, 6, 16, 9, 5);
        String readable = TimeUtils.readableTimeFromTimestamp(time);
        assertEquals("2015-06-16 09:05:00", readable);
        assertEquals(time, TimeUtils.timestampFromReadableTime(readable));
        assertEquals(2015, TimeUtils.yearFromTimestamp(time));
        assertEquals(6, TimeUtils.monthFromTimestamp(time));
        assertEquals(16, TimeUtils.dayOfMonthFromTimestamp(time));
        assertEquals(9, TimeUtils.hourOfDayFromTimestamp(time));
        assertEquals(5, TimeUtils.minuteOfHourFromTimestamp(time));
    }

    @Test
    public void theNeverSentinelAndBadTextAreEarlierThanAnyRealTime() {
        long never = TimeUtils.timestampFromReadableTime("0000-00-00 00:00:00");
        assertEquals(never, TimeUtils.timestampFromReadableTime("null"));
        String neverReadable = TimeUtils.readableTimeFromTimestamp(never);
        assertTrue(TimeUtils.earlyThan(neverReadable, "2000-01-01 00:00:00"));
        // The sentinel compared with itself is neither later nor earlier, so both comparisons are
        // strict.
        assertFalse(TimeUtils.latterThan(neverReadable, "0000-00-00 00:00:00"));
        assertFalse(TimeUtils.earlyThan(neverReadable, "0000-00-00 00:00:00"));
        assertTrue(TimeUtils.latterThan("2015-06-16 09:05:01", "2015-06-16 09:05:00"));
    }

    @Test
    public void dayAndHourKeysOrderDatesAcrossMonthAndYearEnds() {
        assertTrue(TimeUtils.timestampFormData(2015, 12, 31) < TimeUtils.timestampFormData(2016, 1, 1));
        assertTrue(TimeUtils.timestampFormData(2015, 1, 31) < TimeUtils.timestampFormData(2015, 2, 1));
        assertTrue(TimeUtils.timestampFormData(2015, 6, 16, 23) < TimeUtils.timestampFormData(2015, 6, 17, 0));
        assertEquals(TimeUtils.timestampFormData(2015, 6, 16), TimeUtils.timestampFormData(2015, 6, 16));
    }
}

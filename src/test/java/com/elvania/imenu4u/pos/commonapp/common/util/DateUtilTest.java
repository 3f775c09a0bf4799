/*
 * Tests DateUtil with a null context: parsing the export date, the start and end of a day, today's
 * bounds, minute arithmetic and whole-second differences.
 */
package com.elvania.imenu4u.pos.commonapp.common.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.Date;

public class DateUtilTest {

    @Test
    public void exportDateGivesTheWholeDay() throws Exception {
        // the manual push and the nightly job both send "MM/dd/yyyy"; the exporter parses it back
        Date date = DateUtil.getSimpleDateFormatForExportCSV(null).parse("06/12/2024");
        assertEquals("2024-06-12 00:00:00.000", DateUtil.getSimpleDateFormat(null, "yyyy-MM-dd HH:mm:ss.SSS").format(date));
        long noon = date.getTime() + 12 * 3600_000L;
        long start = DateUtil.getStartTimeOfDate(null, new Date(noon));
        long end = DateUtil.getEndTimeOfDate(null, new Date(noon));
        assertEquals(date.getTime(), start);
        // The end is the day's last millisecond: start + 86,400,000 - 1.
        assertEquals(start + 24 * 3600_000L - 1, end);

        long now = System.currentTimeMillis();
        assertTrue(DateUtil.getTodaysStartTime(null) <= now && now <= DateUtil.getTodaysEndTime(null));
    }

    @Test
    public void minuteAndSecondArithmetic() {
        long t = 1_700_000_123_456L;
        assertEquals(t + 60_000, DateUtil.addMins(null, t, 1).getTime());
        assertEquals(t - 120_000, DateUtil.minusMins(null, t, 2).getTime());
        // A gap of 121,500 ms gives 121 because the fraction is dropped; swapping the arguments
        // flips the sign to -121.
        assertEquals(121, DateUtil.getDiffInSec(t + 121_500, t));
        assertEquals(-121, DateUtil.getDiffInSec(t, t + 121_500));
        // Drops the 456 ms part of t, leaving 1,700,000,123,000.
        assertEquals(1_700_000_123_000L, DateUtil.getTimeWithoutMilliseconds(null, t));
    }
}

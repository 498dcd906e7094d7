/*
 * Checks solar-to-lunar conversion against known dates, including leap months and the ends of the
 * supported range. It also checks the Chinese day names and the first day of two solar terms. The
 * second test runs the other way: convertYearMonthDay must give the nearest non-leap solar day
 * from today for a lunar month and day, and the test confirms this by converting every day in
 * between with getLunaMonthDay.
 */
package com.dalbevex.tenyear.lists;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import com.dalbevex.tenyear.util.LunaDateUtil;
import com.dalbevex.tenyear.util.SolarTermHelper;

import org.junit.Test;

import java.time.LocalDate;
import java.util.Arrays;

/** Lunar conversions against published dates: new years, leap months, festivals, the table's ends. */
public class LunaDateUtilTest {

    @Test
    public void solarDatesConvertToTheirLunarDates() {
        // {solar y, m, d, lunar month, day, lunar year, leap}
        int[][] known = {
                {1900, 1, 31, 1, 1, 1900, 0},
                {1949, 10, 1, 8, 10, 1949, 0},
                {2000, 2, 5, 1, 1, 2000, 0},
                {2020, 5, 23, 4, 1, 2020, 1},   // 2020's leap fourth month
                {2023, 3, 22, 2, 1, 2023, 1},   // 2023's leap second month
                {2024, 2, 9, 12, 30, 2023, 0},  // New Year's Eve of a 30-day twelfth month
                {2024, 2, 10, 1, 1, 2024, 0},
                {2024, 9, 17, 8, 15, 2024, 0},  // mid-autumn
                {2025, 1, 29, 1, 1, 2025, 0},
                {2027, 2, 6, 1, 1, 2027, 0},
                {2033, 12, 22, 11, 1, 2033, 1}, // 2033's leap eleventh month
                {2100, 2, 9, 1, 1, 2100, 0},
        };
        for (int[] k : known) {
            // Each row's first three values are the solar input; the expected array is lunar
            // month, day, year and leap flag (1 for a leap month), the order getLunaMonthDay
            // returns them in; the row itself is the failure message.
            assertArrayEquals(Arrays.toString(k), new int[]{k[3], k[4], k[5], k[6]},
                    LunaDateUtil.getLunaMonthDay(k[0], k[1], k[2]));
        }
        // The day before the first row's lunar new year, and a day in 2101, are both outside the
        // range, so the result is null rather than an array.
        assertNull(LunaDateUtil.getLunaMonthDay(1900, 1, 30));
        assertNull(LunaDateUtil.getLunaMonthDay(2101, 1, 29));
        assertEquals("农历闰二月初一", LunaDateUtil.getLunaDayName(2023, 3, 22));
        assertEquals("农历腊月三十", LunaDateUtil.getLunaDayName(2024, 2, 9));
        // Solar terms start on their own days (China Standard Time), the leap years' too.
        assertEquals("春分", SolarTermHelper.SolarTerm(2000, 3, 20));
        // The day after a term's first day has no term name, so the helper returns null there.
        assertNull(SolarTermHelper.SolarTerm(2000, 3, 21));
        assertEquals("小寒", SolarTermHelper.SolarTerm(2024, 1, 6));
        assertNull(SolarTermHelper.SolarTerm(2024, 1, 5));
    }

    @Test
    public void lunarDatesConvertToTheirNextSolarDay() {
        // Uses the real clock, so the expected dates move with the day the test runs; every check
        // below is written to hold for any today.
        LocalDate today = LocalDate.now();
        for (int[] lunar : new int[][]{{1, 1}, {8, 15}, {12, 30}, {5, 5}}) {
            int[] ymd = LunaDateUtil.convertYearMonthDay(lunar[0], lunar[1]);
            LocalDate next = LocalDate.of(ymd[0], ymd[1], ymd[2]);
            // The next occurrence: today or later, and no day before it since today has that date.
            assertFalse(next.isBefore(today));
            // A non-leap day between today and next with the same lunar month and day would mean
            // convertYearMonthDay skipped an occurrence.
            for (LocalDate d = today; d.isBefore(next); d = d.plusDays(1)) {
                int[] lunarDay = LunaDateUtil.getLunaMonthDay(d.getYear(), d.getMonthValue(), d.getDayOfMonth());
                assertFalse(d.toString(), lunarDay[0] == lunar[0] && lunarDay[1] == lunar[1] && lunarDay[3] == 0);
            }
            // Converting the result back must give the same lunar month outside a leap month;
            // index 3 is the leap flag.
            int[] back = LunaDateUtil.getLunaMonthDay(ymd[0], ymd[1], ymd[2]);
            assertEquals(lunar[0], back[0]);
            assertEquals(0, back[3]);
            // Only {12, 30} can differ: when the coming twelfth month has 29 days, its last day
            // comes back as 29 and the following day is a first day.
            if (back[1] != lunar[1]) {
                // Day 30 of a 29-day month falls on its last day.
                assertEquals(30, lunar[1]);
                assertEquals(29, back[1]);
                LocalDate after = next.plusDays(1);
                assertEquals(1, LunaDateUtil.getLunaMonthDay(after.getYear(), after.getMonthValue(), after.getDayOfMonth())[1]);
            }
        }
        // Month 13 and day 31 fit no lunar month, so no solar date is returned.
        assertNull(LunaDateUtil.convertYearMonthDay(13, 1));
        assertNull(LunaDateUtil.convertYearMonthDay(1, 31));
    }
}

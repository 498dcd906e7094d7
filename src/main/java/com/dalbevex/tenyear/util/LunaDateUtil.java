/*
 * Converts between Gregorian dates and lunar dates by counting days. Gregorian dates become days
 * since 1970-01-01 through epochDay and back through civilFromEpochDay, both in pure integer
 * arithmetic. Lunar dates become day offsets from lunar 1900-01-01 by summing year, month and
 * leap-month lengths read from LUNA_INFO through leapMonth, leapDays, monthDays and yearDays.
 * getLunaMonthDay walks forward from the table's start. convertYearMonthDay goes the other way
 * through lunarToEpochDay. getLunaDayName writes out the result with the two name tables.
 */
package com.dalbevex.tenyear.util;

import java.util.Calendar;

/**
 * Converts between Gregorian dates and the Chinese lunar calendar for the lunar years 1900 to
 * 2100 (Gregorian 1900-01-31 to 2101-01-28).
 *
 * The table was computed from the calendar's rules: a month begins on the day of a new moon, the
 * month holding the winter solstice is the eleventh, and in a year of thirteen months the first
 * month holding no principal solar term is the leap month. Days are counted in China's standard
 * time (UTC+8), before 1929 in Beijing's local mean time.
 *
 * Each entry of LUNA_INFO describes one lunar year: bits 15..4 say whether months 1..12 have 30
 * days (set) or 29 (clear), bits 3..0 give the leap month (0 for none), and bit 16 says whether
 * that leap month has 30 days. The leap month follows the ordinary month of the same number.
 * Lunar 1900-01-01 fell on Gregorian 1900-01-31.
 */
public class LunaDateUtil {

    /**
     * This is the lunar year of LUNA_INFO[0]; entry i describes lunar year MIN_YEAR + i. A year is
     * valid only while year - MIN_YEAR is inside the table, and the private helpers do not check
     * this.
     */
    private static final int MIN_YEAR = 1900;

    private static final int[] LUNA_INFO = {
            0x04bd8, 0x04ae0, 0x0a570, 0x054d5, 0x0d260, 0x0d950, 0x15554, 0x056a0, 0x09ad0, 0x055d2,
            0x04ae0, 0x0a5b6, 0x0a4d0, 0x0d250, 0x1d255, 0x0b540, 0x0d6a0, 0x0ada2, 0x095b0, 0x14977,
            0x04970, 0x0a4b0, 0x0b4b5, 0x06a50, 0x06d40, 0x1ab54, 0x02b60, 0x09570, 0x052f2, 0x04970,
            0x06566, 0x0d4a0, 0x0ea50, 0x16a95, 0x05ad0, 0x02b60, 0x186e3, 0x092e0, 0x1c8d7, 0x0c950,
            0x0d4a0, 0x1d8a6, 0x0b550, 0x056a0, 0x1a5b4, 0x025d0, 0x092d0, 0x0d2b2, 0x0a950, 0x0b557,
            0x06ca0, 0x0b550, 0x15355, 0x04da0, 0x0a5b0, 0x14573, 0x052b0, 0x0a9a8, 0x0e950, 0x06aa0,
            0x0aea6, 0x0ab50, 0x04b60, 0x0aae4, 0x0a570, 0x05260, 0x0f263, 0x0d950, 0x05b57, 0x056a0,
            0x096d0, 0x04dd5, 0x04ad0, 0x0a4d0, 0x0d4d4, 0x0d250, 0x0d558, 0x0b540, 0x0b6a0, 0x195a6,
            0x095b0, 0x049b0, 0x0a974, 0x0a4b0, 0x0b27a, 0x06a50, 0x06d40, 0x0af46, 0x0ab60, 0x09570,
            0x04af5, 0x04970, 0x064b0, 0x074a3, 0x0ea50, 0x06b58, 0x05ac0, 0x0ab60, 0x096d5, 0x092e0,
            0x0c960, 0x0d954, 0x0d4a0, 0x0da50, 0x07552, 0x056a0, 0x0abb7, 0x025d0, 0x092d0, 0x0cab5,
            0x0a950, 0x0b4a0, 0x0baa4, 0x0ad50, 0x055d9, 0x04ba0, 0x0a5b0, 0x15176, 0x052b0, 0x0a930,
            0x07954, 0x06aa0, 0x0ad50, 0x05b52, 0x04b60, 0x0a6e6, 0x0a4e0, 0x0d260, 0x0ea65, 0x0d530,
            0x05aa0, 0x076a3, 0x096d0, 0x04afb, 0x04ad0, 0x0a4d0, 0x1d0b6, 0x0d250, 0x0d520, 0x0dd45,
            0x0b5a0, 0x056d0, 0x055b2, 0x049b0, 0x0a577, 0x0a4b0, 0x0aa50, 0x1b255, 0x06d20, 0x0ada0,
            0x14b63, 0x09370, 0x049f8, 0x04970, 0x064b0, 0x168a6, 0x0ea50, 0x06b20, 0x1a6c4, 0x0aae0,
            0x092e0, 0x0d2e3, 0x0c960, 0x0d557, 0x0d4a0, 0x0da50, 0x05d55, 0x056a0, 0x0a6d0, 0x055d4,
            0x052d0, 0x0a9b8, 0x0a950, 0x0b4a0, 0x0b6a6, 0x0ad50, 0x055a0, 0x0aba4, 0x0a5b0, 0x052b0,
            0x0b273, 0x06930, 0x07337, 0x06aa0, 0x0ad50, 0x14b55, 0x04b60, 0x0a570, 0x054e4, 0x0d160,
            0x0e968, 0x0d520, 0x0daa0, 0x16aa6, 0x056d0, 0x04ae0, 0x0a9d4, 0x0a4d0, 0x0d150, 0x0f252,
            0x0d520
    };

    /**
     * The array is indexed by lunar month minus 1 and covers the twelve ordinary months; a leap
     * month reuses its month's name behind a prefix.
     */
    private static final String[] MONTH_NAMES = {"正月", "二月", "三月", "四月", "五月", "六月",
            "七月", "八月", "九月", "十月", "冬月", "腊月"};
    /**
     * The array is indexed by lunar day minus 1 and runs to day 30, the longest a lunar month can
     * be.
     */
    private static final String[] DAY_NAMES = {"初一", "初二", "初三", "初四", "初五", "初六",
            "初七", "初八", "初九", "初十", "十一", "十二", "十三", "十四", "十五", "十六", "十七",
            "十八", "十九", "二十", "廿一", "廿二", "廿三", "廿四", "廿五", "廿六", "廿七", "廿八",
            "廿九", "三十"};

    /**
     * The Gregorian date {year, month, day} of the next time, today or later, that the ordinary
     * (not leap) lunar month and day come round. Day 30 of a month that has only 29 days falls on
     * its 29th. Null for a month or day out of range or past the table's end.
     */
    public static int[] convertYearMonthDay(int lunarMonth, int lunarDay) {
        if (lunarMonth < 1 || lunarMonth > 12 || lunarDay < 1 || lunarDay > 30) {
            return null;
        }
        Calendar now = Calendar.getInstance();
        // Today is taken as a day number so it compares directly with the candidate dates below,
        // independent of the time of day.
        long today = epochDay(now.get(Calendar.YEAR), now.get(Calendar.MONTH) + 1, now.get(Calendar.DAY_OF_MONTH));
        // The lunar year that began before this Gregorian year may still run into it.
        for (int year = Math.max(MIN_YEAR, now.get(Calendar.YEAR) - 1); year < MIN_YEAR + LUNA_INFO.length; year++) {
            // Each year's own month length is used. For example, a request for day 30 in a year
            // where that month has 29 days gives that month's 29th.
            int day = Math.min(lunarDay, monthDays(year, lunarMonth));
            long epochDay = lunarToEpochDay(year, lunarMonth, day);
            // Using >= lets a lunar date that falls today return today's date, not next year's.
            if (epochDay >= today) {
                return civilFromEpochDay(epochDay);
            }
        }
        return null;
    }

    /**
     * The lunar date of a Gregorian date as {month, day, year, leap}, where leap is 1 inside a leap
     * month and 0 otherwise; null outside the table.
     */
    public static int[] getLunaMonthDay(int year, int month, int day) {
        // offset is 0 on lunar 1900-01-01. For example, Gregorian 1900-01-31 gives offset 0 and
        // the result {1, 1, 1900, 0}.
        long offset = epochDay(year, month, day) - epochDay(MIN_YEAR, 1, 31);
        if (offset < 0) {
            return null;
        }
        int lunarYear = MIN_YEAR;
        // Whole lunar years are subtracted until offset falls inside one. The length check stops
        // the walk at the table's end, so yearDays never indexes past it.
        while (lunarYear < MIN_YEAR + LUNA_INFO.length && offset >= yearDays(lunarYear)) {
            offset -= yearDays(lunarYear);
            lunarYear++;
        }
        if (lunarYear >= MIN_YEAR + LUNA_INFO.length) {
            return null;
        }
        int leapMonth = leapMonth(lunarYear);
        for (int m = 1; m <= 12; m++) {
            int days = monthDays(lunarYear, m);
            if (offset < days) {
                return new int[]{m, (int) offset + 1, lunarYear, 0};
            }
            offset -= days;
            // A leap month comes right after the ordinary month with the same number. With leap
            // month 4 the order is 1, 2, 3, 4, leap 4, 5, and so on, and offsets inside the leap
            // month return m with leap set to 1.
            if (m == leapMonth) {
                days = leapDays(lunarYear);
                if (offset < days) {
                    return new int[]{m, (int) offset + 1, lunarYear, 1};
                }
                offset -= days;
            }
        }
        // The loop consumes a whole year's days, and offset is below yearDays(lunarYear) here, so
        // this return is not reached for years inside the table.
        return null;
    }

    /**
     * The lunar date of a Gregorian date written out, as "农历三月初五" or "农历闰四月初一"; an empty
     * string outside the table.
     */
    public static String getLunaDayName(int year, int month, int day) {
        int[] luna = getLunaMonthDay(year, month, day);
        if (luna == null) {
            return "";
        }
        // luna[0] is 1 to 12 and luna[1] is 1 to 30 from getLunaMonthDay, so both indexes stay
        // inside the name arrays.
        return "农历" + (luna[3] == 1 ? "闰" : "") + MONTH_NAMES[luna[0] - 1] + DAY_NAMES[luna[1] - 1];
    }

    private static int leapMonth(int lunarYear) {
        // The low four bits give 0 when the year has no leap month.
        return LUNA_INFO[lunarYear - MIN_YEAR] & 0xf;
    }

    private static int leapDays(int lunarYear) {
        if (leapMonth(lunarYear) == 0) {
            return 0;
        }
        // Bit 16 is read only when a leap month exists, so a year without one adds 0 days in
        // yearDays and lunarToEpochDay.
        return (LUNA_INFO[lunarYear - MIN_YEAR] & 0x10000) != 0 ? 30 : 29;
    }

    private static int monthDays(int lunarYear, int month) {
        // Shifting 0x10000 right by the month number picks one bit per month. Month 1 tests 0x8000
        // (bit 15), and month 12 tests 0x10 (bit 4).
        return (LUNA_INFO[lunarYear - MIN_YEAR] & (0x10000 >> month)) != 0 ? 30 : 29;
    }

    private static int yearDays(int lunarYear) {
        // The year length is the twelve ordinary months of 29 or 30 days plus the leap month, if
        // any, so it lies between 348 and 390 days.
        int days = leapDays(lunarYear);
        for (int m = 1; m <= 12; m++) {
            days += monthDays(lunarYear, m);
        }
        return days;
    }

    /**
     * Days since 1970-01-01 of the ordinary lunar month and day of a lunar year.
     */
    private static long lunarToEpochDay(int lunarYear, int month, int day) {
        // The count starts at the Gregorian day of lunar 1900-01-01 and adds every earlier lunar
        // year in full, so the cost grows with the distance from 1900.
        long epochDay = epochDay(MIN_YEAR, 1, 31);
        for (int y = MIN_YEAR; y < lunarYear; y++) {
            epochDay += yearDays(y);
        }
        int leapMonth = leapMonth(lunarYear);
        for (int m = 1; m < month; m++) {
            epochDay += monthDays(lunarYear, m);
            // A leap month with the same number as, or a lower number than, an earlier month
            // counts in full. The leap month after the requested month itself is not added,
            // because the date lies in the ordinary month.
            if (m == leapMonth) {
                epochDay += leapDays(lunarYear);
            }
        }
        return epochDay + day - 1;
    }

    /**
     * Days since 1970-01-01 of a proleptic Gregorian date, with no time zone involved.
     */
    private static long epochDay(int year, int month, int day) {
        // Years are counted from March, so January and February belong to the previous year and
        // the leap day falls at the end of the counted year. floorDiv keeps 400-year eras correct
        // for negative years.
        long y = month <= 2 ? year - 1 : year;
        long era = Math.floorDiv(y, 400);
        long yoe = y - era * 400;
        // doy is the day within the March-based year. For example, January 1 uses month index 10,
        // giving (153 * 10 + 2) / 5 = 306.
        long doy = (153 * (month + (month > 2 ? -3 : 9)) + 2) / 5 + day - 1;
        long doe = yoe * 365 + yoe / 4 - yoe / 100 + doy;
        // 146097 is the number of days in 400 Gregorian years, and 719468 is the day count from
        // 0000-03-01 to 1970-01-01. For example, 1970-01-01 gives y 1969, era 4, yoe 369, doe
        // 135080, and 4 * 146097 + 135080 - 719468 = 0.
        return era * 146097 + doe - 719468;
    }

    private static int[] civilFromEpochDay(long epochDay) {
        // This reverses epochDay. For example, 0 gives z 719468, era 4, doe 135080, yoe 369, doy
        // 306, mp 10, so the day is 1, the month is 1, and the year is 369 + 1600 + 1 = 1970.
        long z = epochDay + 719468;
        long era = Math.floorDiv(z, 146097);
        long doe = z - era * 146097;
        // The subtractions remove the leap days within the era, so dividing by 365 gives the year
        // of the era. The last day of a 400-year era is handled through the doe / 146096 term.
        long yoe = (doe - doe / 1460 + doe / 36524 - doe / 146096) / 365;
        long doy = doe - (365 * yoe + yoe / 4 - yoe / 100);
        long mp = (5 * doy + 2) / 153;
        int day = (int) (doy - (153 * mp + 2) / 5 + 1);
        int month = (int) (mp < 10 ? mp + 3 : mp - 9);
        // Months 1 and 2 belong to the next calendar year, because yoe counts March-based years.
        int year = (int) (yoe + era * 400 + (month <= 2 ? 1 : 0));
        return new int[]{year, month, day};
    }
}

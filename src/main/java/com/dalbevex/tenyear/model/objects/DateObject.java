/*
 * Holds a year, a 1-based month and a day for the diary pages, and turns them into labels through
 * DateUtil or into a fixed-width string. dateOfDayNum maps a pager page back to a month and day,
 * always in the current year.
 */
package com.dalbevex.tenyear.model.objects;

import com.dalbevex.tenyear.util.DateUtil;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Locale;

/**
 * A calendar day: year, 1-based month and day, without time.
 */
public class DateObject implements Serializable {

    public int year;
    public int month;
    public int day;

    public DateObject(int year, int month, int day) {
        this.year = year;
        this.month = month;
        this.day = day;
    }

    /**
     * Date of a diary pager page in the current year. Pages 1 to 366 are the days of a leap year
     * (1 = January 1, 60 = February 29, 366 = December 31); page 0 gives December 31 and page 367
     * January 1, the pager's wrap-around pages.
     */
    public static DateObject dateOfDayNum(int dayNum) {
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        // 2000 is a leap year, so stepping from its January 1 reaches every page, Feb 29 included.
        // Page 0 steps back to December 31 of 1999 and page 367 forward to January 1 of 2001; only
        // the month and day are kept.
        calendar.set(2000, Calendar.JANUARY, 1);
        calendar.add(Calendar.DAY_OF_YEAR, dayNum - 1);
        return new DateObject(Calendar.getInstance().get(Calendar.YEAR),
                calendar.get(Calendar.MONTH) + 1, calendar.get(Calendar.DAY_OF_MONTH));
    }

    /**
     * The same month and day in the given year.
     */
    public DateObject dateOfYear(int year) {
        return new DateObject(year, this.month, this.day);
    }

    public String monthDayString() {
        return DateUtil.formatForMonthDay(this.month, this.day, false);
    }

    public String dateString() {
        return DateUtil.formatForYearMonthDay(this.year, this.month, this.day);
    }

    /**
     * Zero-padded yyyyMMdd, e.g. "20210307".
     */
    public String yymmddString() {
        // Locale.US keeps the digits ASCII whatever the device locale is.
        return String.format(Locale.US, "%04d%02d%02d", this.year, this.month, this.day);
    }
}

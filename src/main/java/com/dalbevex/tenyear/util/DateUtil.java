/*
 * Converts between Date, Unix seconds and year, month and day parts, and formats dates for
 * display. The label methods funnel into format, which picks a CJK or a Western SimpleDateFormat
 * pattern from the language of the app's resources, as appLocale reads it. The timestamp methods
 * use the device's default locale instead. Pager page numbers come from LEAP_YEAR_MONTH_DAYS, and
 * lunar dates are named from two fixed tables rather than formatted.
 */
package com.dalbevex.tenyear.util;

import android.content.Context;

import com.dalbevex.tenyear.DiaryApplication;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Date helpers: timestamps in Unix seconds, year/month/day parts (months 1-based), the day
 * pager's page numbers, and date labels in the app's language.
 *
 * Page numbers count the days of a leap year: Jan 1 is 1, Feb 29 is 60 and Dec 31 is 366. The
 * pager adds page 0 before and page 367 after them, which wrap to 366 and 1.
 */
public class DateUtil {

    /**
     * February has 29 days here, so every month and day has a page in any year.
     */
    private static final int[] LEAP_YEAR_MONTH_DAYS = {31, 29, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31};

    private static final String[] LUNA_MONTH_NAMES = {"正月", "二月", "三月", "四月", "五月", "六月",
            "七月", "八月", "九月", "十月", "冬月", "腊月"};
    private static final String[] LUNA_DAY_NAMES = {"初一", "初二", "初三", "初四", "初五", "初六",
            "初七", "初八", "初九", "初十", "十一", "十二", "十三", "十四", "十五", "十六", "十七",
            "十八", "十九", "二十", "廿一", "廿二", "廿三", "廿四", "廿五", "廿六", "廿七", "廿八",
            "廿九", "三十"};

    /**
     * Seconds since 1970-01-01 UTC.
     */
    public static long timestampFromDate(Date date) {
        // For dates after 1970, integer division drops the milliseconds, giving the whole second
        // at or before the date.
        return date.getTime() / 1000;
    }

    /**
     * Formats a timestamp in seconds with a SimpleDateFormat pattern, in local time.
     */
    public static String timestampToString(long timestamp, String pattern) {
        // Seconds times 1000 give the milliseconds that Date expects.
        return stringForDate(new Date(timestamp * 1000), pattern);
    }

    /**
     * Formats a date with a SimpleDateFormat pattern, in local time.
     */
    public static String stringForDate(Date date, String pattern) {
        // Each call builds its own SimpleDateFormat, so no instance is shared between threads.
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(date);
    }

    /**
     * A short local date and time, such as "2021-03-07 18:05", for a timestamp in seconds.
     */
    public static String shortDateFormatForTime(long timestamp) {
        return timestampToString(timestamp, "yyyy-MM-dd HH:mm");
    }

    /**
     * The local date and time, such as "2021-03-07 18:05:09".
     */
    public static String formatLocalDate(Date date) {
        return stringForDate(date, "yyyy-MM-dd HH:mm:ss");
    }

    /**
     * Midnight (local time) of the given day; month is 1-based.
     */
    public static Date dateWithYmd(int year, int month, int day) {
        Calendar calendar = Calendar.getInstance();
        // clear zeroes the time fields, so the result is midnight. Calendar months are 0-based,
        // hence month - 1, and out-of-range days roll over: Feb 30 gives Mar 1 in a leap year or
        // Mar 2 otherwise.
        calendar.clear();
        calendar.set(year, month - 1, day);
        return calendar.getTime();
    }

    public static int yearWithDate(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        return calendar.get(Calendar.YEAR);
    }

    /**
     * 1-based month.
     */
    public static int monthWithDate(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        return calendar.get(Calendar.MONTH) + 1;
    }

    public static int dayWithDate(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        return calendar.get(Calendar.DAY_OF_MONTH);
    }

    public static int currentYear() {
        return yearWithDate(new Date());
    }

    /**
     * Leap year in the Gregorian calendar.
     */
    public static boolean isRunnian(int year) {
        // For example, 2000 is a leap year and 1900 is not.
        return (year % 4 == 0 && year % 100 != 0) || year % 400 == 0;
    }

    /**
     * The pager page of a month and day: its day number in a leap year, 1..366.
     */
    public static int dayNumWithMonthDay(int month, int day) {
        int num = day;
        // Adds the full months before month from the leap table, so March 7 is 31 + 29 + 7 = 67 in
        // any year; month is expected to be 1..12.
        for (int i = 0; i < month - 1; i++) {
            num += LEAP_YEAR_MONTH_DAYS[i];
        }
        return num;
    }

    /**
     * The pager page of today.
     */
    public static int todayNum() {
        Date now = new Date();
        // On March 1 of a common year, today is therefore page 61, and page 60 is skipped.
        return dayNumWithMonthDay(monthWithDate(now), dayWithDate(now));
    }

    /**
     * "2021年3月7日" in Chinese and Japanese, "Mar 7, 2021" otherwise. Year 0 (every year) leaves
     * the year out.
     */
    public static String formatForYearMonthDay(int year, int month, int day) {
        if (year == 0) {
            return formatForMonthDay(month, day, false);
        }
        return format(year, month, day, "yyyy年M月d日", "MMM d, yyyy");
    }

    /**
     * As formatForYearMonthDay, or for a lunar date the lunar month and day names ("正月初一"),
     * after the year when there is one.
     */
    public static String formatForYearMonthDay(int year, int month, int day, boolean isLuna) {
        if (!isLuna) {
            return formatForYearMonthDay(year, month, day);
        }
        String luna = lunaMonthDayName(month, day);
        // A lunar date with a year is written as the digits plus 年 in every language.
        return year == 0 ? luna : year + "年" + luna;
    }

    /**
     * "2021年3月" or "Mar 2021".
     */
    public static String formatForYearMonth(int year, int month) {
        return format(year, month, 1, "yyyy年M月", "MMM yyyy");
    }

    /**
     * "2021年" or "2021".
     */
    public static String formatForYear(int year) {
        return format(year, 1, 1, "yyyy年", "yyyy");
    }

    /**
     * "3月" or "Mar".
     */
    public static String formatForMonth(int month) {
        // 2000 only carries the month; day 1 exists in every month.
        return format(2000, month, 1, "M月", "MMM");
    }

    /**
     * "3月7日" or "Mar 7"; the year only decides whether the day exists.
     */
    public static String formatForMonthDay(int year, int month, int day) {
        return format(year, month, day, "M月d日", "MMM d");
    }

    /**
     * "3月7日" or "Mar 7", or the lunar month and day names ("正月初一") for a lunar date.
     */
    public static String formatForMonthDay(int month, int day, boolean isLuna) {
        if (isLuna) {
            return lunaMonthDayName(month, day);
        }
        // 2000 is a leap year, so Feb 29 keeps its name.
        return format(2000, month, day, "M月d日", "MMM d");
    }

    /**
     * The weekday's name in the app's language, such as "星期日" or "Sunday".
     */
    public static String weekNameForYearMonthDay(int year, int month, int day) {
        // Uses appLocale, so the weekday follows the app's language rather than the device's.
        return new SimpleDateFormat("EEEE", appLocale()).format(dateWithYmd(year, month, day));
    }

    private static String format(int year, int month, int day, String cjkPattern, String pattern) {
        Locale locale = appLocale();
        String language = locale.getLanguage();
        // Chinese and Japanese share the CJK patterns; every other language takes the Western
        // ones, with month names supplied by the locale.
        boolean cjk = "zh".equals(language) || "ja".equals(language);
        return new SimpleDateFormat(cjk ? cjkPattern : pattern, locale).format(dateWithYmd(year, month, day));
    }

    private static String lunaMonthDayName(int month, int day) {
        // Outside the tables the plain numbers are shown, e.g. 13/5; month 12 and day 30 give
        // 腊月三十.
        if (month < 1 || month > 12 || day < 1 || day > 30) {
            return month + "/" + day;
        }
        return LUNA_MONTH_NAMES[month - 1] + LUNA_DAY_NAMES[day - 1];
    }

    /**
     * The locale of the app's resources, which LocalUtil.setLocaleLanguage sets from the saved
     * language.
     */
    private static Locale appLocale() {
        Context context = DiaryApplication.getContext();
        if (context == null) {
            // Falls back to the device locale when the application context is not set yet.
            return Locale.getDefault();
        }
        return context.getResources().getConfiguration().locale;
    }
}

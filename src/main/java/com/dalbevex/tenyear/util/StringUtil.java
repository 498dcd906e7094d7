/*
 * Compares and defaults strings without failing on null. It also reads the date back out of an
 * asset file name: it takes the last path segment, splits it on underscores, then splits the day
 * part on the dash. getPhotoName, getPhotoMonth and getPhotoDay all go through that one split. Any
 * name not in exactly that form gives null, or the bare file name in the case of the title.
 */
package com.dalbevex.tenyear.util;

/**
 * Null-safe string helpers, and the parts of a stored asset name ("year_month_day-number.ext",
 * such as "2021_3_7-2.jpg").
 */
public class StringUtil {

    /**
     * True for null and for "".
     */
    public static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }

    /**
     * Null-safe equality: two nulls are equal, null and "" are not.
     */
    public static boolean equals(String s1, String s2) {
        return s1 == null ? s2 == null : s1.equals(s2);
    }

    /**
     * Equality of two stored values, where null and "" both mean "no value".
     */
    public static boolean isEqual(String s1, String s2) {
        return toString(s1).equals(toString(s2));
    }

    /**
     * The string itself, or "" for null.
     */
    public static String toString(String s) {
        return s == null ? "" : s;
    }

    /**
     * The last segment of a path: "/a/b/2021_3_7-2.jpg" gives "2021_3_7-2.jpg". A name without a
     * slash is returned as it is, and null gives null.
     */
    public static String getFileName(String path) {
        if (path == null) {
            return null;
        }
        // A trailing slash gives an empty name: "/a/b/" yields "".
        return path.substring(path.lastIndexOf('/') + 1);
    }

    /**
     * The title for a photo: the date in its name, formatted like the other dates in the app, or
     * the file name itself when the name holds no date.
     */
    public static String getPhotoName(String path) {
        String[] ymd = getPhotoYMD(path);
        if (ymd == null) {
            return getFileName(path);
        }
        try {
            // The parts are digits held as text, so "2021_3_7-2.jpg" becomes year 2021, month 3,
            // day 7. A name of the right shape but with non-digits, such as "a_b_c-1.jpg", fails
            // here and falls back to the file name.
            return DateUtil.formatForYearMonthDay(Integer.parseInt(ymd[0]), Integer.parseInt(ymd[1]),
                    Integer.parseInt(ymd[2]));
        } catch (NumberFormatException e) {
            return getFileName(path);
        }
    }

    /**
     * The month part of an asset name ("3" for "2021_3_7-2.jpg"), or null when the name does not
     * have that form.
     */
    public static String getPhotoMonth(String path) {
        String[] ymd = getPhotoYMD(path);
        return ymd == null ? null : ymd[1];
    }

    /**
     * The day part of an asset name ("7" for "2021_3_7-2.jpg"), or null when the name does not
     * have that form.
     */
    public static String getPhotoDay(String path) {
        String[] ymd = getPhotoYMD(path);
        return ymd == null ? null : ymd[2];
    }

    /**
     * {year, month, day} as written in the name, split the way PhotoDataManager splits it.
     */
    private static String[] getPhotoYMD(String path) {
        String name = getFileName(path);
        if (name == null) {
            return null;
        }
        // "2021_3_7-2.jpg" splits into "2021", "3" and "7-2.jpg". A name with one more underscore
        // gives four parts and is rejected.
        String[] parts = name.split("_");
        if (parts.length != 3) {
            return null;
        }
        // "7-2.jpg" splits into "7" and "2.jpg", and only the day is kept. A name whose day part
        // has no dash, or more than one, is rejected.
        String[] dayParts = parts[2].split("-");
        if (dayParts.length != 2) {
            return null;
        }
        return new String[]{parts[0], parts[1], dayParts[0]};
    }
}

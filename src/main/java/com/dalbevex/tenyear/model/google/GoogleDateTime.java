/*
 * Does all parsing in the constructor. The regex splits the fields, a cleared UTC Calendar builds
 * the whole seconds, and then the fraction and the offset are applied. getValue only returns the
 * stored millisecond count.
 */
package com.dalbevex.tenyear.model.google;

import java.util.Calendar;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * An RFC 3339 date-time as Drive writes it ("2024-01-02T03:04:05.678Z" or with a "+hh:mm"
 * offset), read as milliseconds since the epoch. Text that does not match gives 0.
 */
public class GoogleDateTime {
    /**
     * Accepts a lowercase t or a space between date and time. The zone is optional, and text
     * without one is read as UTC.
     */
    private static final Pattern RFC3339 = Pattern.compile(
            "(\\d{4})-(\\d{2})-(\\d{2})[Tt ](\\d{2}):(\\d{2}):(\\d{2})(\\.(\\d+))?([Zz]|([+-])(\\d{2}):(\\d{2}))?");

    private long value;

    public GoogleDateTime(String rfc3339) {
        if (rfc3339 == null) {
            return;
        }
        Matcher m = RFC3339.matcher(rfc3339.trim());
        if (!m.matches()) {
            return;
        }
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        // clear() removes the current time's milliseconds, which set() alone would leave in place.
        calendar.clear();
        calendar.set(Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)) - 1, Integer.parseInt(m.group(3)),
                Integer.parseInt(m.group(4)), Integer.parseInt(m.group(5)), Integer.parseInt(m.group(6)));
        long ms = calendar.getTimeInMillis();
        if (m.group(8) != null) {
            // Pads, then cuts to milliseconds: ".5" gives 500 and ".123456" gives 123.
            String fraction = (m.group(8) + "00").substring(0, 3);
            ms += Integer.parseInt(fraction);
        }
        if (m.group(10) != null) {
            int offset = (Integer.parseInt(m.group(11)) * 60 + Integer.parseInt(m.group(12))) * 60000;
            // Subtracting the offset turns local time into UTC: "+08:00" subtracts 28,800,000 ms
            // and "-05:00" adds 18,000,000 ms.
            ms -= "+".equals(m.group(10)) ? offset : -offset;
        }
        value = ms;
    }

    public long getValue() {
        return value;
    }
}

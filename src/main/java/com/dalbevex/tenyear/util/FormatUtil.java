/*
 * Formats storage sizes as short strings in decimal steps of 1000, not 1024, using the default
 * locale.
 */
package com.dalbevex.tenyear.util;

import java.util.Locale;

public class FormatUtil {
    /**
     * Example: 999 gives "999K", 1500 gives "1M" because integer division drops the rest, and
     * 2500000 gives "2.50G".
     */
    public static String storageWithK(int kb) {
        if (kb < 1000) {
            return String.format(Locale.getDefault(), "%dK", kb);
        }

        if (kb < 1000000) {
            return String.format(Locale.getDefault(), "%dM", kb / 1000);
        }

        return String.format(Locale.getDefault(), "%.2fG", kb / 1000000f);
    }

    public static String storageWithM(int mb) {
        if (mb < 1000) {
            return String.format(Locale.getDefault(), "%dM", mb);
        }

        // Whole thousands print without decimals: 2000 gives "2G", while 1500 gives "1.50G".
        if (mb % 1000 == 0) {
            return String.format(Locale.getDefault(), "%dG", mb / 1000);
        }

        return String.format(Locale.getDefault(), "%.2fG", mb / 1000f);
    }

    public static String storageWithMInt(int mb) {
        if (mb < 1000) {
            return String.format(Locale.getDefault(), "%dM", mb);
        }

        // Truncates, so 1999 gives "1G".
        return String.format(Locale.getDefault(), "%dG", mb / 1000);
    }
}

/*
 * Builds a JpDatePO for a Gregorian date, filling the Japanese era name and year plus any holiday
 * name from the ajd4jp library. When the library throws or its classes are missing, it falls back
 * to BusinessUtil.JapanNengo. Only warekiNen and holidayName are set here; the other fields stay
 * null.
 */
package com.dalbevex.tenyear.util;

import ajd4jp.AJD;
import ajd4jp.Era;
import ajd4jp.Holiday;

import java.util.Locale;

public class JpDateUtil {
    public static JpDatePO GetJpDatePO(int year, int month, int day) {
        JpDatePO po = new JpDatePO();

        try {
            AJD d = new AJD(year, month, day);
            Era.Year eraYear = d.getEra();

            /**
             * 和历年
             */
            po.warekiNen = String.format(Locale.getDefault(), "%s%d年", eraYear.getEra().getName(), eraYear.getYear());
            po.holidayName = GetHolidayName(d);
        } catch (Exception | NoClassDefFoundError ex) {
            po.warekiNen = BusinessUtil.JapanNengo(year, month);
        }

        return po;
    }

    static String GetHolidayName(AJD date) {
        Holiday holiday = Holiday.getHoliday(date);
        // Null on days that are not holidays.
        return holiday != null ? holiday.getName(date) : null;
    }

    static public class JpDatePO {
        /**
         * 和历年
         */
        public String warekiNen;

        /**
         * 和历月
         */
        public String lunisolarMonthJpName;
        public String lunisolarMonthName;

        /**
         * 和历日
         */
        public String lunisolarDayName;

        /**
         * 节日
         */
        public String holidayName;

        /**
         * 六曜
         */
        public String rokuyoName;
    }
}

/*
 * Mirrors one ZMONEYBILL row, keeping the date both whole and as separate year, month and day
 * numbers.
 */
package com.dalbevex.tenyear.money.model;

import java.util.Date;

public class MoneyBillModel {
    public Integer bill_id;
    public boolean delflag;
    public Integer bill_category;
    public Integer year;
    public Integer month;
    public Integer day;
    public Integer direction;
    public Integer userid;
    public Date date;
    public Date ctime;
    public Date mtime;
    public float amount;
    public String label;

    /**
     * Direction codes: totals count only the expend value as spending and any other value as
     * income.
     */
    public static Integer BILL_DIRECTION_INCOME = 1;
    public static Integer BILL_DIRECTION_EXPEND = 2;

}

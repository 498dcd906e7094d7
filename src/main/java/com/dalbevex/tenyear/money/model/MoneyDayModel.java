/*
 * One day's income and expend totals plus the bills summed into them.
 */
package com.dalbevex.tenyear.money.model;

import java.util.List;

public class MoneyDayModel {
    public Integer year;
    public Integer month;
    public Integer day;
    public double income;
    public double expend;
    public List<MoneyBillModel> detail;
}

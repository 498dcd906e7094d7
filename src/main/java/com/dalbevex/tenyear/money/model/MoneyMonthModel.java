/*
 * One month's totals and its day summaries, latest day first when MoneyBillManager builds them.
 */
package com.dalbevex.tenyear.money.model;

import java.util.List;

public class MoneyMonthModel {
    public Integer month;
    public Integer year;
    public double income;
    public double expend;
    public List<MoneyDayModel> dayList;
}

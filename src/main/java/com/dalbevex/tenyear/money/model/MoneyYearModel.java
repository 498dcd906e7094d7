/*
 * One year's totals and its month summaries, latest month first.
 */
package com.dalbevex.tenyear.money.model;

import java.util.List;

public class MoneyYearModel {
    public Integer year;
    public double income;
    public double expend;
    public List<MoneyMonthModel> monthList;
}

/*
 * Holds one month's income and expend totals as floats, keyed by year and month.
 */
package com.dalbevex.tenyear.money.item;

public class MoneyMonthSummaryItem {
    public Integer year;
    public Integer month;
    public float income;
    public float expend;
}

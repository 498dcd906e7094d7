/*
 * Holds one bill record in data for use as a single item.
 */
package com.dalbevex.tenyear.money.item;

import com.dalbevex.tenyear.money.model.MoneyBillModel;

public class DiaryMoneyBillItem {
    public MoneyBillModel data;
}

/*
 * Pairs one month's totals in data with a direction, as a DiaryListBaseObject entry.
 */
package com.dalbevex.tenyear.money.item;

import com.dalbevex.tenyear.model.objects.DiaryListBaseObject;
import com.dalbevex.tenyear.money.model.MoneyMonthModel;

public class MoneyCategorySummaryItem extends DiaryListBaseObject {
    public Integer direction;
    public MoneyMonthModel data;
}

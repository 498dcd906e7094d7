/*
 * Carries one month's totals in data as a DiaryListBaseObject entry, plus the two boolean flags
 * showButton and canSelectMonth.
 */
package com.dalbevex.tenyear.money.item;

import com.dalbevex.tenyear.model.objects.DiaryListBaseObject;
import com.dalbevex.tenyear.money.model.MoneyMonthModel;

public class DiaryMoneyMonthItem extends DiaryListBaseObject {
    public MoneyMonthModel data;
    public boolean showButton;
    public boolean canSelectMonth;
}

/*
 * Carries one day's totals and bills in data as a DiaryListBaseObject entry.
 */
package com.dalbevex.tenyear.money.item;

import com.dalbevex.tenyear.model.objects.DiaryListBaseObject;
import com.dalbevex.tenyear.money.model.MoneyDayModel;

public class DiaryMoneyDayItem extends DiaryListBaseObject {
    public MoneyDayModel data;
}

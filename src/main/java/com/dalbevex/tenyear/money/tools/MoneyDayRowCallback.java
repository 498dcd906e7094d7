/*
 * Receives the bill behind a tapped row of a day cell.
 */
package com.dalbevex.tenyear.money.tools;

import com.dalbevex.tenyear.money.model.MoneyBillModel;

public interface MoneyDayRowCallback {
    void didTapBill(MoneyBillModel bill);
}

/*
 * Describes one bill category as MoneyCategoryUtil reads it; lookups skip any item whose delflag
 * is set.
 */
package com.dalbevex.tenyear.money.item;

public class MoneyCategoryItem {
    public Integer categoryId;
    public String iconName;
    public String  name;
    public Integer orderNumber;
    public Integer direction;
    public boolean delflag;
}

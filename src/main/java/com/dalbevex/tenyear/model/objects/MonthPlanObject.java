/*
 * Carries a single year value, set at construction and left public so it can be changed later.
 */
package com.dalbevex.tenyear.model.objects;

public class MonthPlanObject extends DiaryListBaseObject {

    public int year;

    public MonthPlanObject(int year){
        super();
        this.year = year;
    }

}

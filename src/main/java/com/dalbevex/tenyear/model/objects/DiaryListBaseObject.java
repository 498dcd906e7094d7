/*
 * A stateless common supertype, extended by the DiaryList object classes and MonthPlanObject.
 */
package com.dalbevex.tenyear.model.objects;

public class DiaryListBaseObject {
    public DiaryListBaseObject(){}
}

/*
 * Carries the selectedMenu value passed to its constructor, kept in a public mutable field.
 */
package com.dalbevex.tenyear.model.objects;

public class DiaryListMenuObject extends DiaryListBaseObject {
    public int selectedMenu;
    public DiaryListMenuObject(int selected){
        super();
        selectedMenu = selected;
    }
}

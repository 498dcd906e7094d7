/*
 * A DiaryListBaseObject subtype holding one public selectedMenu value, which starts at zero.
 */
package com.dalbevex.tenyear.model.objects;

/**
 * 空页面
 */
public class DiaryListEmptyObject extends DiaryListBaseObject {

    public int selectedMenu;
    public DiaryListEmptyObject(){
        super();
        selectedMenu = 0;
    }
}

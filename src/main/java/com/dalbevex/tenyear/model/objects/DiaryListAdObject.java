/*
 * A DiaryListBaseObject subtype with no data; its class alone tells it apart.
 */
package com.dalbevex.tenyear.model.objects;

public class DiaryListAdObject extends DiaryListBaseObject {
    public DiaryListAdObject(){
        super();
    }
}

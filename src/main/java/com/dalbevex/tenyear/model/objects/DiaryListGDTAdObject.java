/*
 * A DiaryListBaseObject subtype with no data; its class alone tells it apart.
 */
package com.dalbevex.tenyear.model.objects;

public class DiaryListGDTAdObject extends DiaryListBaseObject {
    public DiaryListGDTAdObject(){
        super();
    }
}

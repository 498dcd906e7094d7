/*
 * Holds three public mutable strings, type, text and action, which the constructor sets together
 * without validation or null checks.
 */
package com.dalbevex.tenyear.model.objects;

public class DiaryListMessageObject extends DiaryListBaseObject {

    public String type;
    public String text;
    public String action;

    public DiaryListMessageObject(String type,String text, String action){
        super();
        this.type = type;
        this.text = text;
        this.action = action;
    }
}

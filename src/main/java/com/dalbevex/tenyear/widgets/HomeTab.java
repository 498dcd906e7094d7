/*
 * Plain holder pairing a title with an icon int.
 */
package com.dalbevex.tenyear.widgets;

public class HomeTab {
    public String title;
    public int icon;

    public HomeTab(String title, int icon){
        this.title = title;
        this.icon = icon;
    }
}

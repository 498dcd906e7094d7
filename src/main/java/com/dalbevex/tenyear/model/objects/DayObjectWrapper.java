/*
 * Wraps a DayObject and records edits for the database: each setter compares the new value with
 * the current one and, on a difference, updates the DayObject, sets isChanged and puts the value
 * into a ContentValues under its column name. createDiary instead fills that map with every column
 * for a new row. save stamps ZADDTIME and hands the whole wrapper to DiaryDataManager, which
 * reaches the map through getContentValues. Asset edits change the list in place and set
 * isPhotoChanged, which nothing in this class clears.
 */
package com.dalbevex.tenyear.model.objects;

import android.content.ContentValues;
import android.text.TextUtils;

import com.dalbevex.tenyear.DiaryApplication;
import com.dalbevex.tenyear.model.asset.DiaryAsset;
import com.dalbevex.tenyear.model.manager.DiaryDataManager;
import com.dalbevex.tenyear.util.DateUtil;
import com.dalbevex.tenyear.util.StringUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class DayObjectWrapper {
    private DayObject dayObject;
    /**
     * Holds one entry per column touched so far; getContentValues returns this same instance, and
     * nothing in this class empties it.
     */
    private ContentValues values = new ContentValues();
    private boolean isChanged;
    private boolean isPhotoChanged;

    public DayObjectWrapper(DayObject dayObject){
        this.dayObject=dayObject;
    }
    public void save() {
        DiaryDataManager manager = new DiaryDataManager(DiaryApplication.getDbHelper().getWritableDatabase());
        // Overwrites any ZADDTIME put by setAddtime, so the stored time is the moment of saving.
        this.values.put("ZADDTIME", DateUtil.timestampFromDate(new Date()));
        manager.saveDiary(this);

    }
    /**
     * Marks the day's diary deleted through DiaryDataManager.deleteDiary, which keeps the row with
     * its columns emptied.
     */
    public void delete() {
        DiaryDataManager manager = new DiaryDataManager(DiaryApplication.getDbHelper().getWritableDatabase());
        manager.deleteDiary(this);
    }
    public ContentValues getContentValues(){
        return this.values;
    }

    /**
     * Entries already put by setters stay, but every column set here is overwritten; the DayObject
     * itself is not changed.
     */
    public ContentValues createDiary() {
        values.put("ZYEAR", this.dayObject.date.year);
        values.put("ZMONTH", this.dayObject.date.month);
        values.put("ZDAY", this.dayObject.date.day);
        values.put("ZDELFLAG", 0);

        values.put("ZISFAV", dayObject.isFav ? 1 : 0);
        // The range is stored only when max exceeds min: max 20, min 25 or max 20, min 20 both
        // store 0 and 0.
        if (dayObject.maxC > dayObject.minC) {
            values.put("ZMAXC", dayObject.maxC);
            values.put("ZMINC", dayObject.minC);
        } else {
            values.put("ZMAXC", 0);
            values.put("ZMINC", 0);
        }
        // Zero or negative values collapse to 0, e.g. a mood of -1 is stored as 0.
        values.put("ZMOOD", dayObject.mood > 0 ? dayObject.mood : 0);
        values.put("ZWEATHER", dayObject.weather > 0 ? dayObject.weather : 0);
        values.put("ZADDTIME", DateUtil.timestampFromDate(new Date()));
        values.put("ZDELFLAG", 0);
        values.put("ZEVENTIDS",dayObject.eventids);
        return values;
    }
    public void setEventids(String eventids){
        // TextUtils.equals treats two nulls as equal, so setting null over null is a no-op.
        if(TextUtils.equals(dayObject.eventids, eventids)){
            return;
        }
        dayObject.eventids = eventids;
        isChanged = true;
        this.values.put("ZEVENTIDS", eventids);
    }

    public void setFav(boolean fav) {
        if (dayObject.isFav == fav) {
            return;
        }
        dayObject.isFav = fav;
        isChanged = true;
        this.values.put("ZISFAV", fav ? 1 : 0);
    }

    public void setMaxC(int maxC) {
        if (dayObject.maxC == maxC) {
            return;
        }
        dayObject.maxC = maxC;
        isChanged = true;
        this.values.put("ZMAXC", maxC);
    }

    public void setMinC(int minC) {
        if (dayObject.minC == minC) {
            return;
        }
        dayObject.minC = minC;
        isChanged = true;
        this.values.put("ZMINC", minC);
    }

    public void setMood(int mood) {
        if (dayObject.mood == mood) {
            return;
        }
        dayObject.mood = mood;
        isChanged = true;
        this.values.put("ZMOOD", mood);
    }

    public void setVersion(int version) {
        if (dayObject.version == version) {
            return;
        }
        dayObject.version = version;
        isChanged = true;
        this.values.put("ZVERSION", version);
    }

    public void setWeather(int weather) {
        if (dayObject.weather == weather) {
            return;
        }
        dayObject.weather = weather;
        isChanged = true;
        this.values.put("ZWEATHER", weather);
    }

    public void setAddtime(float addtime) {
        // Only the integer parts are compared: 100.3 to 100.9 is ignored, while 100.9 to 101.0
        // counts as a change.
        if ((int) dayObject.addtime == (int) addtime) {
            return;
        }
        dayObject.addtime = addtime;
        isChanged = true;
        this.values.put("ZADDTIME", addtime);
    }

    public void setBeizhu1(String beizhu1) {
        // When StringUtil.isEqual reports equal, neither the DayObject nor the map is touched.
        if (StringUtil.isEqual(beizhu1, dayObject.beizhu1)) {
            return;
        }
        dayObject.beizhu1 = beizhu1;
        isChanged = true;
        this.values.put("ZBEIZHU1", beizhu1);
    }

    public void setBeizhu2(String beizhu2) {
        if (StringUtil.isEqual(beizhu2, dayObject.beizhu2)) {
            return;
        }
        dayObject.beizhu2 = beizhu2;
        isChanged = true;
        this.values.put("ZBEIZHU2", beizhu2);
    }

    public void setBeizhu3(String beizhu3) {
        if (StringUtil.isEqual(beizhu3, dayObject.beizhu3)) {
            return;
        }
        dayObject.beizhu3 = beizhu3;
        isChanged = true;
        this.values.put("ZBEIZHU3", beizhu3);
    }

    public void setBeizhu4(String beizhu4) {
        if (StringUtil.isEqual(beizhu4, dayObject.beizhu4)) {
            return;
        }
        dayObject.beizhu4 = beizhu4;
        isChanged = true;
        this.values.put("ZBEIZHU4", beizhu4);
    }

    public void setBeizhu5(String beizhu5) {
        if (StringUtil.isEqual(beizhu5, dayObject.beizhu5)) {
            return;
        }
        dayObject.beizhu5 = beizhu5;
        isChanged = true;
        this.values.put("ZBEIZHU5", beizhu5);
    }

    public void setContent(String content) {
        if (StringUtil.isEqual(content, dayObject.content)) {
            return;
        }
        dayObject.content = content;
        isChanged = true;
        this.values.put("ZCONTENT", content);
    }

    public void setGeocode(String geocode) {
        if (StringUtil.isEqual(geocode, dayObject.geocode)) {
            return;
        }
        dayObject.geocode = geocode;
        isChanged = true;
        this.values.put("ZGEOCODE", geocode);
    }

    public void setTags(String tags) {
        if (StringUtil.isEqual(tags, dayObject.tags)) {
            return;
        }
        dayObject.tags = tags;
        isChanged = true;
        this.values.put("ZTAGS", tags);
    }
    /**
     * Unlike the other setters there is no equality check, so this always marks the wrapper
     * changed and writes ZDELFLAG.
     */
    public void setDelflag(boolean delflag) {
        dayObject.delflag = delflag;
        isChanged = true;
        this.values.put("ZDELFLAG", delflag ? 1 : 0);
    }


    /**
     * Only the flag is set; the map is left as it is.
     */
    public void setChanged(boolean changed) {
        isChanged = changed;
    }

    public boolean isChanged() {
        return isChanged;
    }
    /**
     * Clears the flag alone; column entries already in the map remain and would go out with the
     * next save.
     */
    public void resetChanged(){
        isChanged = false;
    }

    public DateObject getDate() {
        return dayObject.date;
    }
    /**
     * Skips only when all three parts match; the DateObject is changed in place, so a reference
     * obtained earlier from getDate sees the new date too.
     */
    public void setDate(int year, int month, int day) {
        if (year == dayObject.date.year
                && month == dayObject.date.month
                && day == dayObject.date.day) {
            return;
        }
        dayObject.date.year = year;
        dayObject.date.month = month;
        dayObject.date.day = day;
        values.put("ZYEAR", year);
        values.put("ZMONTH", month);
        values.put("ZDAY", day);
        isChanged = true;
    }

    public int getPK() {
        return dayObject.pk;
    }

    /**
     * Neither marks the wrapper changed nor puts a column into the map.
     */
    public void setPK(int pk) {
        dayObject.pk = pk;
    }

    public boolean isFav() {
        return dayObject.isFav;
    }

    public int getMaxC() {
        return dayObject.maxC;
    }

    public int getMinC() {
        return dayObject.minC;
    }

    public int getMood() {
        return dayObject.mood;
    }

    public int getVersion() {
        return dayObject.version;
    }

    public int getWeather() {
        return dayObject.weather;
    }

    public float getAddtime() {
        return dayObject.addtime;
    }

    public String getBeizhu1() {
        return dayObject.beizhu1;
    }

    public String getBeizhu2() {
        return dayObject.beizhu2;
    }

    public String getBeizhu3() {
        return dayObject.beizhu3;
    }

    public String getBeizhu4() {
        return dayObject.beizhu4;
    }

    public String getBeizhu5() {
        return dayObject.beizhu5;
    }

    public String getContent() {
        return dayObject.content;
    }

    public String getGeocode() {
        return dayObject.geocode;
    }

    public String getTags() {
        return dayObject.tags;
    }

    /**
     * Returns the live list, which stays null until addAsset creates it.
     */
    public List<DiaryAsset> getAssets() {
        return dayObject.assets;
    }
    public boolean isPhotoChanged() {
        return isPhotoChanged;
    }
    /**
     * Removes only the first asset whose path equals the given one; with no match, isPhotoChanged
     * is left as it was.
     */
    public void delAsset(String path) {
        if(path == null){
            return;
        }
        if(dayObject.assets == null){
            return;
        }
        int index = -1;
        for(int i=0;i<dayObject.assets.size();i++){
            if(path .equals(dayObject.assets.get(i).getAssetPath())){
                index = i;
                break;
            }
        }
        if(index >= 0){
            dayObject.assets.remove(index);
            isPhotoChanged = true;
        }

    }
    public void addAsset(DiaryAsset asset) {
        if(asset == null){
            return;
        }
        // A day without assets has a null list; it is created for the first one.
        if(dayObject.assets == null){
            dayObject.assets = new ArrayList<>();
        }
        int index = -1;
        for(int i=0;i<dayObject.assets.size();i++){
            // An asset whose path is null never matches, so it is always appended, even when one
            // with a null path is already there.
            if(asset.getAssetPath() != null && asset.getAssetPath().equals(dayObject.assets.get(i).getAssetPath())){
                index = i;
                break;
            }
        }
        if(index < 0){
            dayObject.assets.add(asset);
            isPhotoChanged = true;
        }
    }
    public boolean getDelflag(){
        return dayObject.delflag;
    }
}

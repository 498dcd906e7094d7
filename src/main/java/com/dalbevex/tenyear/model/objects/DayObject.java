/*
 * Carries one diary day between screens: the diary row's fields plus its asset list. writeToParcel
 * and the Parcel constructor must stay in step field by field, because a Parcel holds no names,
 * only the order of its values. Adding a field means writing and reading it at the same position
 * in both. Assets travel as a count followed by each asset's path and diary id, and are rebuilt on
 * the reading side.
 */
package com.dalbevex.tenyear.model.objects;

import android.os.Parcel;
import android.os.Parcelable;

import com.dalbevex.tenyear.model.asset.DiaryAsset;
import com.dalbevex.tenyear.model.asset.DiaryAssetPhoto;

import java.util.ArrayList;
import java.util.List;

/**
 * One diary day as read from ZDIARY, with the day's photos, videos and audio in assets (null when
 * it has none). Passed between screens as the Parcelable "diary" extra.
 */
public class DayObject implements Parcelable {

    public DateObject date;
    public boolean isFav;
    public boolean delflag;
    public boolean isCurrentYear;
    public int maxC;
    public int minC;
    public int mood;
    public int version;
    public int weather;
    public int pk;
    public int diaryid;
    public float addtime;
    public String beizhu1;
    public String beizhu2;
    public String beizhu3;
    public String beizhu4;
    public String beizhu5;
    public String content;
    public String geocode;
    public String tags;
    public String eventids;
    /**
     * Null when the day has no assets; the Parcel keeps null apart from an empty list.
     */
    public List<DiaryAsset> assets;

    public DayObject(DateObject date) {
        this.date = date;
    }

    /**
     * The photos among the assets, in order; null when the day has no asset list.
     */
    public List<DiaryAssetPhoto> getPhotoAssets() {
        if (assets == null) {
            return null;
        }
        // Builds a new list on each call; it is empty, not null, when assets exist but none is a
        // photo.
        List<DiaryAssetPhoto> photos = new ArrayList<>();
        for (DiaryAsset asset : assets) {
            if (asset instanceof DiaryAssetPhoto) {
                photos.add((DiaryAssetPhoto) asset);
            }
        }
        return photos;
    }

    /**
     * Reads the fields in the order writeToParcel writes them. Assets come back as new objects
     * built from their names and diary ids; a count of -1 stands for a null list.
     */
    protected DayObject(Parcel in) {
        // The three ints are year, month and day, matching the first three writes.
        date = new DateObject(in.readInt(), in.readInt(), in.readInt());
        isFav = in.readInt() == 1;
        delflag = in.readInt() == 1;
        isCurrentYear = in.readInt() == 1;
        maxC = in.readInt();
        minC = in.readInt();
        mood = in.readInt();
        version = in.readInt();
        weather = in.readInt();
        pk = in.readInt();
        diaryid = in.readInt();
        addtime = in.readFloat();
        beizhu1 = in.readString();
        beizhu2 = in.readString();
        beizhu3 = in.readString();
        beizhu4 = in.readString();
        beizhu5 = in.readString();
        content = in.readString();
        geocode = in.readString();
        tags = in.readString();
        eventids = in.readString();
        // -1 marks a null list, so a count of 0 still rebuilds an empty one.
        int count = in.readInt();
        if (count >= 0) {
            assets = new ArrayList<>();
            for (int i = 0; i < count; i++) {
                String name = in.readString();
                int assetDiaryid = in.readInt();
                // The name read back is whatever getAssetPath wrote.
                assets.add(DiaryAsset.assetWithPath(name, assetDiaryid));
            }
        }
    }

    /**
     * Android looks this static field up by name to rebuild a DayObject from a Parcel.
     */
    public static final Creator<DayObject> CREATOR = new Creator<DayObject>() {
        @Override
        public DayObject createFromParcel(Parcel in) {
            return new DayObject(in);
        }

        @Override
        public DayObject[] newArray(int size) {
            return new DayObject[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // date must not be null here; its three fields are written first.
        dest.writeInt(date.year);
        dest.writeInt(date.month);
        dest.writeInt(date.day);
        dest.writeInt(isFav ? 1 : 0);
        dest.writeInt(delflag ? 1 : 0);
        dest.writeInt(isCurrentYear ? 1 : 0);
        dest.writeInt(maxC);
        dest.writeInt(minC);
        dest.writeInt(mood);
        dest.writeInt(version);
        dest.writeInt(weather);
        dest.writeInt(pk);
        dest.writeInt(diaryid);
        dest.writeFloat(addtime);
        dest.writeString(beizhu1);
        dest.writeString(beizhu2);
        dest.writeString(beizhu3);
        dest.writeString(beizhu4);
        dest.writeString(beizhu5);
        dest.writeString(content);
        dest.writeString(geocode);
        dest.writeString(tags);
        dest.writeString(eventids);
        // Written as -1 so the reader can restore null instead of an empty list.
        if (assets == null) {
            dest.writeInt(-1);
        } else {
            dest.writeInt(assets.size());
            for (DiaryAsset asset : assets) {
                dest.writeString(asset.getAssetPath());
                dest.writeInt(asset.getDiaryid());
            }
        }
    }
}

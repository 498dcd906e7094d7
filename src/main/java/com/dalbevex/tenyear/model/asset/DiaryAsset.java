/*
 * Wraps one diary attachment as its stored name plus the diary id it belongs to. Only
 * assetWithPath sets either field, so an object built with a plain constructor has a null name and
 * id 0. The getters turn the name into local file and thumbnail paths through PhotoDataManager.
 */
package com.dalbevex.tenyear.model.asset;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.dalbevex.tenyear.model.manager.PhotoDataManager;
import com.dalbevex.tenyear.util.StringUtil;

import java.io.File;

/**
 * One file attached to a diary day, known by its stored name "year_month_day-number.suffix"
 * (e.g. "2021_3_7-2.jpg"). assetWithPath picks the subclass from the suffix.
 */
public class DiaryAsset {

    private String assetPath;
    private int diaryid;

    /**
     * Same as the two-argument form with diaryid 0, for assets not yet tied to a server diary.
     */
    public static DiaryAsset assetWithPath(String name) {
        return assetWithPath(name, 0);
    }

    /**
     * jpg gives a DiaryAssetPhoto, mp4 a DiaryAssetVideo, mp3 a DiaryAssetAudio, any other suffix
     * a DiaryAssetDummy. diaryid is the server id of the diary it belongs to, 0 for none.
     */
    public static DiaryAsset assetWithPath(String name, int diaryid) {
        DiaryAsset asset;
        // The suffix test is case-sensitive, so "2021_3_7-2.JPG" becomes a DiaryAssetDummy; a null
        // name throws NullPointerException here.
        if (name.endsWith(".jpg")) {
            asset = new DiaryAssetPhoto();
        } else if (name.endsWith(".mp4")) {
            asset = new DiaryAssetVideo();
        } else if (name.endsWith(".mp3")) {
            asset = new DiaryAssetAudio();
        } else {
            asset = new DiaryAssetDummy();
        }
        asset.assetPath = name;
        asset.diaryid = diaryid;
        return asset;
    }

    /**
     * The stored name; PhotoDataManager.localPathForName turns it into the local file path.
     */
    public String getAssetPath() {
        return assetPath;
    }

    /**
     * The file name the server knows the asset by.
     */
    public String getAssetName() {
        return StringUtil.getFileName(assetPath);
    }

    public int getDiaryid() {
        return diaryid;
    }

    /**
     * The 400x400 thumbnail, or null when there is none (not made yet, or not downloaded).
     */
    public Bitmap getThumImage() {
        // BitmapFactory.decodeFile returns null when the file is missing or cannot be decoded,
        // which is where the null result comes from.
        return BitmapFactory.decodeFile(PhotoDataManager.localThumPathForName(getAssetPath()));
    }

    public boolean isAssetFileExists() {
        String path = PhotoDataManager.localPathForName(getAssetPath());
        // A null path means PhotoDataManager could not map the name, and it counts as absent.
        return path != null && new File(path).exists();
    }
}

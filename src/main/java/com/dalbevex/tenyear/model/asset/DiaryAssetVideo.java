/*
 * Video kind of DiaryAsset: it points the thumbnail at the jpg of the same name and hands the
 * local mp4 to an external player through a FileProvider content URI.
 */
package com.dalbevex.tenyear.model.asset;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import androidx.core.content.FileProvider;

import com.dalbevex.tenyear.common.CommonNames;
import com.dalbevex.tenyear.model.manager.PhotoDataManager;

import java.io.File;

/**
 * An mp4 video of a diary day. Its preview is the jpg of the same name, and so is its thumbnail.
 */
public class DiaryAssetVideo extends DiaryAsset {

    @Override
    public Bitmap getThumImage() {
        // replace changes every ".mp4" in the name, so "2021_3_7-2.mp4" becomes "2021_3_7-2.jpg"
        // before the thumbnail path is built.
        return BitmapFactory.decodeFile(PhotoDataManager.localThumPathForName(getAssetPath().replace(".mp4", ".jpg")));
    }

    /**
     * Opens the local file in the device's video player. The file goes out as a content URI of the
     * app's file provider, with read permission granted to the player.
     */
    public void play(Activity activity) {
        File file = new File(PhotoDataManager.localPathForName(getAssetPath()));
        // FileProvider throws IllegalArgumentException when the file lies outside the paths
        // configured for this authority.
        Uri uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".mis.fileprovider", file);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, "video/mp4");
        // Without this flag the external player cannot open the content URI.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // The result comes back to this activity under CommonNames.INTENT_REQUEST_VIDEO_PLAY.
        activity.startActivityForResult(intent, CommonNames.INTENT_REQUEST_VIDEO_PLAY);
    }
}

/*
 * Audio kind of DiaryAsset whose only behaviour is handing the local recording path to
 * AudioPlayerActivity.
 */
package com.dalbevex.tenyear.model.asset;

import android.app.Activity;

import com.dalbevex.tenyear.controller.activity.AudioPlayerActivity;
import com.dalbevex.tenyear.model.manager.PhotoDataManager;

/**
 * An mp3 recording of a diary day.
 */
public class DiaryAssetAudio extends DiaryAsset {

    /**
     * Opens AudioPlayerActivity on the local file (request 963); it returns result 2 with the
     * file name in "photo" when the recording is deleted there.
     */
    public void play(Activity activity) {
        // The passed activity receives the result, so it has to handle request 963 to learn that
        // the recording was deleted.
        AudioPlayerActivity.StartActivity(activity, PhotoDataManager.localPathForName(getAssetPath()));
    }
}

/*
 * Plays one audio file named by the "path" extra and lets the user delete it. onCreate resets a
 * MediaPlayer, sets its data source and prepares it asynchronously; the prepared callback shows
 * the total length and enables play. While audio plays, updateTime reposts itself every 100 ms to
 * refresh the position label, and the chain ends once playback is paused. Delete, after
 * confirmation, stops playback, removes the file's records and returns RESULT_CODE_PHOTO_DELETED
 * with the file name. onDestroy drops pending updates and then releases the player.
 */
package com.dalbevex.tenyear.controller.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.TextView;

import com.dalbevex.tenyear.DiaryApplication;
import com.dalbevex.tenyear.R;
import com.dalbevex.tenyear.common.CommonNames;
import com.dalbevex.tenyear.controller.activity.common.BaseActivity;
import com.dalbevex.tenyear.model.manager.PhotoDataManager;
import com.dalbevex.tenyear.model.manager.SyncPhotoManager;
import com.dalbevex.tenyear.util.BusinessUtil;
import com.dalbevex.tenyear.util.StringUtil;

import java.io.IOException;

public class AudioPlayerActivity extends BaseActivity {
    /**
     * Started for a result under INTENT_REQUEST_AUDIO_PLAY so the caller learns of a deletion; a
     * null activity does nothing.
     */
    public static void StartActivity(Activity context, String path) {
        if (context == null) {
            return;
        }
        Intent intent = new Intent(context, AudioPlayerActivity.class);
        intent.putExtra("path", path);
        context.startActivityForResult(intent, CommonNames.INTENT_REQUEST_AUDIO_PLAY);
    }

    private MediaPlayer player;
    private String path;
    /**
     * Created as the activity is built on the main thread, so each Runnable posted here runs on
     * that thread and may touch views.
     */
    private Handler mHandler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_audio_player);

        player = new MediaPlayer();
        setTitle("");
        setRightBarButton(getString(R.string.delete), (v) -> didTapDelete());
        path = getIntent().getStringExtra("path");

        // setDataSource is valid only in the Idle state. If it throws, the message is shown as a
        // toast and the player, left in Idle, is not prepared (play stays disabled).
        player.reset();
        try {
            player.setDataSource(path);
        } catch (IOException e) {
            e.printStackTrace();
            BusinessUtil.showToast(e.getMessage(), this);
            return;
        }
        View playButton = findViewById(R.id.play);
        playButton.setOnClickListener((v) -> didTapPlay());

        View pauseButton = findViewById(R.id.pause);
        pauseButton.setOnClickListener((v) -> didTapPause());
        player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mediaPlayer) {
                // Views are updated only inside the posted Runnable, on the main thread.
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The duration is in milliseconds, as milliSecondsToTimer expects.
                        long duration = player.getDuration();
                        TextView totalTextView = findViewById(R.id.time_total);
                        totalTextView.setText(milliSecondsToTimer(duration));
                        findViewById(R.id.play).setEnabled(true);
                    }
                });
            }
        });

        player.prepareAsync();
    }

    /**
     * Each tap starts a new updateTime chain, because the previous chain stopped when playback
     * paused.
     */
    private void didTapPlay() {
        player.start();
        updateTime();
    }

    /**
     * Schedules a tick only while playing. Each tick checks again, updates the label and schedules
     * the next one, so a pause or stop ends the chain after at most one more tick.
     */
    private void updateTime() {
        if (player.isPlaying()) {
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (player.isPlaying()) {
                        long currentDuration = player.getCurrentPosition();
                        TextView currentTextView = findViewById(R.id.time_current);
                        currentTextView.setText(milliSecondsToTimer(currentDuration));
                        updateTime();
                    }
                }
            }, 100);
        }
    }

    private void didTapPause() {
        player.pause();
    }

    private void didTapStop() {
        player.stop();
        player.reset();
        TextView currentTextView = findViewById(R.id.time_current);
        currentTextView.setText("00:00");
    }

    void didTapDelete() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.delete);
        builder.setMessage(R.string.alert_delete_audio);
        // Playback stops before the record is deleted and the screen closes. The SyncPhotoManager
        // entry, keyed by the file name of the local path, is removed, and save() keeps that
        // change. The result carries the file name of the original path.
        builder.setPositiveButton(R.string.delete, (dialog, which) -> {
            player.stop();
            String localPath = PhotoDataManager.localPathForName(this.path);
            PhotoDataManager photoDataManager = new PhotoDataManager(DiaryApplication.getDbHelper().getWritableDatabase());
            photoDataManager.deletePhoto(localPath);
            SyncPhotoManager manager = SyncPhotoManager.getInstance();
            manager.delPhoto(StringUtil.getFileName(localPath));
            manager.save();

            Intent resultData = new Intent();
            resultData.putExtra("photo", StringUtil.getFileName(this.path));
            setResult(CommonNames.RESULT_CODE_PHOTO_DELETED, resultData);
            finish();
        });
        builder.setNegativeButton(R.string.cancel, (dialog, which) -> {
            dialog.dismiss();
        });
        builder.show();
    }

    @Override
    public void onBackPressed() {
        // Stops playback before closing; onDestroy still releases the player.
        player.stop();
        finish();
    }

    @Override
    protected void onDestroy() {
        // pending time updates would read the released player
        mHandler.removeCallbacksAndMessages(null);
        player.release();
        super.onDestroy();
    }

    /**
     * Formats milliseconds as [h:]m:ss. Hours appear only when nonzero, seconds are padded to two
     * digits and minutes are not padded. For example, 3,725,000 ms gives 1 hour, 2 minutes, 5
     * seconds, so "1:2:05"; 65,000 ms gives "1:05".
     */
    public String milliSecondsToTimer(long milliseconds) {
        String finalTimerString = "";
        String secondsString = "";

        int hours = (int) (milliseconds / (1000 * 60 * 60));
        int minutes = (int) (milliseconds % (1000 * 60 * 60)) / (1000 * 60);
        int seconds = (int) ((milliseconds % (1000 * 60 * 60)) % (1000 * 60) / 1000);

        if (hours > 0) {
            finalTimerString = hours + ":";
        }

        if (seconds < 10) {
            secondsString = "0" + seconds;
        } else {
            secondsString = "" + seconds;
        }

        finalTimerString = finalTimerString + minutes + ":" + secondsString;

        return finalTimerString;
    }

}

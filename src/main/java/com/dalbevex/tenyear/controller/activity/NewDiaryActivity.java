/*
 * Runs the diary screen around a single DiaryPagerFragment declared in the layout, which
 * getFragment looks up each time it is needed. It carries the same sync wiring as the tabbed main
 * screen: a sync on creation, local-broadcast receivers for diary updates, sync errors and invalid
 * credentials, a refresh deferred until after an edit, and the lock check on resume. It adds a
 * receiver for photos the sync could not find, which offers to delete the photo by its path. On
 * creation it shows a snackbar when the local version is more than five ahead of the last version.
 */
package com.dalbevex.tenyear.controller.activity;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import com.google.android.material.snackbar.Snackbar;
import androidx.appcompat.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.dalbevex.tenyear.DiaryApplication;
import com.dalbevex.tenyear.R;
import com.dalbevex.tenyear.common.CommonNames;
import com.dalbevex.tenyear.common.Settings;
import com.dalbevex.tenyear.controller.activity.lock.LockActivity;
import com.dalbevex.tenyear.controller.fragment.DiaryPagerFragment;
import com.dalbevex.tenyear.model.FastSyncClient;
import com.dalbevex.tenyear.model.cloud.CloudConnect;
import com.dalbevex.tenyear.model.cloud.CloudManager;
import com.dalbevex.tenyear.model.cloud.DiaryCloudContext;
import com.dalbevex.tenyear.model.cloud.LocalDataManager;
import com.dalbevex.tenyear.model.manager.PhotoDataManager;
import com.dalbevex.tenyear.util.AnalyticsHelper;
import com.dalbevex.tenyear.util.BusinessUtil;
import com.dalbevex.tenyear.util.DateUtil;
import com.dalbevex.tenyear.util.GoBackgroundReceiver;
import com.dalbevex.tenyear.util.StringUtil;

import java.io.File;

public class NewDiaryActivity extends AppCompatActivity {
    /**
     * Time of the last back press made on today's page; a second press within 2000 ms exits.
     */
    private long lastBackTime = 0;
    private GoBackgroundReceiver receiver;
    private boolean isDiaryChanged = false;
    private DiaryInfoUpdateReceiver diaryInfoUpdateReceiver;

    @Override
    protected void onStart() {
        super.onStart();
        AnalyticsHelper.onStartSession(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        AnalyticsHelper.onEndSession(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(receiver);
        DiaryApplication.getLocalBroadcastManager().unregisterReceiver(diaryInfoUpdateReceiver);
        DiaryApplication.getLocalBroadcastManager().unregisterReceiver(syncErrorReceiver);
        DiaryApplication.getLocalBroadcastManager().unregisterReceiver(assetNotFoundReceiver);
    }

    /**
     * True between onResume and onPause; showSyncError reads it.
     */
    private boolean isActive;

    @Override
    protected void onPause() {
        super.onPause();
        AnalyticsHelper.onPause(this);
        isActive = false;
    }

    @Override
    public void onResume() {
        super.onResume();
        // With a lock pattern saved and the background flag set, the lock screen opens once on
        // return, and the flag is cleared first.
        if (!StringUtil.isEmpty(Settings.getLockPattern()) && DiaryApplication.isBackground()) {
            DiaryApplication.setBackground(false);
            LockActivity.startLockActivity(this,LockActivity.VALIDATE_PATTERN);
        }
        AnalyticsHelper.onResume(this);
        isActive = true;
        // Handles an edit reported in onActivityResult, which runs before onResume. The flag is
        // cleared first, so the refresh and sync happen once.
        if(isDiaryChanged){
            isDiaryChanged = false;
            getFragment().updateInfo();
            FastSyncClient.getInstance().sync(NewDiaryActivity.this);
        }
    }

    /**
     * The fragment is looked up on each call, so it is always the instance the FragmentManager
     * holds, also after recreation. Only onBackPressed checks the result for null, so the layout
     * must declare this fragment.
     */
    private DiaryPagerFragment getFragment(){
        return (DiaryPagerFragment)getSupportFragmentManager().findFragmentById(R.id.fragment);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode){
            case CommonNames.INTENT_REQUEST_SHOW_PHOTO:
                if(resultCode == CommonNames.RESULT_CODE_PHOTO_DELETED){
                    getFragment().updateInfo();
                }
                break;
            case CommonNames.INTENT_REQUEST_EDIT_DIRY:
                if(resultCode == CommonNames.RESULT_CODE_CHANGED){
                    isDiaryChanged = true;
                }
                break;
            default:
                // With a single diary fragment there is no tab to switch; only the shown day
                // changes, with 0 for a missing month or day.
                if(resultCode == CommonNames.RESULT_CODE_SHOW_DIARY){
                    int month = data.getIntExtra("month",0);
                    int day = data.getIntExtra("day",0);
                    getFragment().showDiaryForYmd(month,day);
                    break;
                }

                // Other results are ignored on this screen.
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_diary);
        receiver = new GoBackgroundReceiver();
        // Registered on the activity for a system broadcast. The other receivers use the app's
        // local broadcast manager, and each is undone in onDestroy.
        NewDiaryActivity.this.registerReceiver(receiver, new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
        diaryInfoUpdateReceiver = new DiaryInfoUpdateReceiver();
        IntentFilter intentFilter = new IntentFilter("BROADCAST_DIARY_INFO_UPDATE");
        DiaryApplication.getLocalBroadcastManager().registerReceiver(diaryInfoUpdateReceiver,intentFilter);

        FastSyncClient.getInstance().sync(NewDiaryActivity.this);
        IntentFilter filter = new IntentFilter("BROADCAST_SYNC_ERROR");
        IntentFilter invalidCredentialsFilter = new IntentFilter("BROADCAST_INVALID_CREDENTIALS");
        DiaryApplication.getLocalBroadcastManager().registerReceiver(syncErrorReceiver, filter);
        DiaryApplication.getLocalBroadcastManager().registerReceiver(syncErrorReceiver, invalidCredentialsFilter);
        IntentFilter assetNotfoundFilter = new IntentFilter("BROADCAST_SYNC_ASSET_NOTFOUND");
        DiaryApplication.getLocalBroadcastManager().registerReceiver(assetNotFoundReceiver, assetNotfoundFilter);
        // Runs at the end of onCreate. If the fragment has no view yet, showSnackbar skips the
        // message.
        checkNotSyncMessage();
    }

    private void checkNotSyncMessage(){
        int diff = getNotSyncCount();
        // Example: local version 12 and last version 5 give 7, which is over 5, so the snackbar
        // reports 7. A difference of 5 or less shows nothing, as does any failure, which counts as
        // 0.
        if(diff > 5){
            // data_sync_alert must hold one integer placeholder for diff.
            String message = String.format(getString(R.string.data_sync_alert),diff);
            showSnackbar(message);
        }
    }

    private void showSnackbar(String message){
        // The snackbar is anchored to the fragment's view and is dropped when that view is null.
        if(getFragment().getView() != null){
            Snackbar snackbar = Snackbar.make(getFragment().getView(), message, Snackbar.LENGTH_LONG);
            snackbar.show();
        }
    }

    private int getNotSyncCount() {
        // Any exception while reading the versions is swallowed, and the count falls back to 0.
        try {
            DiaryCloudContext context = new DiaryCloudContext();
            int localVersion = LocalDataManager.GetLocalVersion(context);
            int lastVersion = LocalDataManager.GetLastVersion(context);
            return localVersion - lastVersion;
        } catch (Exception e) {

        }
        return 0;
    }

    private SyncErrorReceiver syncErrorReceiver = new SyncErrorReceiver();
    private AssetNotFoundReceiver assetNotFoundReceiver = new AssetNotFoundReceiver();

    class SyncErrorReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            // For invalid credentials, sync is stopped and the token refreshed, but only when a
            // connection exists and sync is not already stopped. A successful refresh restarts
            // sync; a failed one shows the error dialog. Any other action stops sync and shows the
            // dialog.
            if ("BROADCAST_INVALID_CREDENTIALS".equals(intent.getAction())) {
                final CloudConnect connect = CloudManager.getInstance().cloudConnect;
                if (connect != null && CloudManager.getInstance().syncStatus != CloudManager.SyncStatusEnum.SyncStatusStop) {
                    CloudManager.getInstance().stop();
                    connect.refreshToken(new CloudConnect.AuthCallback() {
                        @Override
                        public void didAuthSuccess() {
                            CloudManager.AutoSync(NewDiaryActivity.this);
                        }

                        @Override
                        public void didAuthFailure(String message) {
                            showSyncError();
                        }
                    });
                }
            } else {
                CloudManager.getInstance().stop();
                showSyncError();
            }
        }
    }

    class AssetNotFoundReceiver extends BroadcastReceiver{
        @Override
        public void onReceive(Context context, Intent intent) {
            final String path = intent.getStringExtra("path");
            // With no path there is nothing to show. The receiver re-sends the case as
            // BROADCAST_SYNC_ERROR, so syncErrorReceiver stops sync and shows its dialog.
            if(TextUtils.isEmpty(path)){
                Intent msgIntent = new Intent("BROADCAST_SYNC_ERROR");
                // as an extra: a type would keep the action-only sync error filters from matching
                msgIntent.putExtra("type", "NOTFOUND");
                DiaryApplication.getLocalBroadcastManager().sendBroadcast(msgIntent);
                return;
            }
            // The dialog shows the file name and, when a local thumbnail exists, the picture.
            // Delete removes the photo by its full path, and Cancel only closes the dialog.
            AlertDialog.Builder builder = new AlertDialog.Builder(NewDiaryActivity.this);
            builder.setTitle(R.string.photonotfound_title);
            View view = getLayoutInflater().inflate(R.layout.dialog_assetnotfound,null);
            builder.setView(view);
            ImageView imageView = view.findViewById(R.id.photo);
            TextView msgTextView = view.findViewById(R.id.message);
            String name = StringUtil.getFileName(path);
            msgTextView.setText(String.format(getString(R.string.photonotfound_message),name));
            // The thumbnail path is derived from the photo's path, and the file is checked only
            // after the dialog is shown.
            String thumbPath = PhotoDataManager.localThumPathForName(path);
            File file = new File(thumbPath);

            builder.setPositiveButton(R.string.photonotfound_delete, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    // A writable database is opened through the app's helper only when Delete is
                    // pressed.
                    PhotoDataManager photoDataManager = new PhotoDataManager(DiaryApplication.getDbHelper().getWritableDatabase());
                    photoDataManager.deletePhoto(path);
                }
            });
            builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {

                }
            });
            builder.show();
            // The image view already belongs to the shown dialog, so Glide fills it once loaded.
            // Without a thumbnail file the view stays empty.
            if(file.exists()){
                Glide.with(context).load(file).apply(new RequestOptions().centerCrop()).into(imageView);
            }
        }
    }

    private void showSyncError(){
        // When the screen is not in front the error is dropped, not shown later.
        if(!isActive){
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(NewDiaryActivity.this);
        builder.setMessage(R.string.sync_error);
        builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        });
        builder.show();
    }

    class DiaryInfoUpdateReceiver extends BroadcastReceiver{
        @Override
        public void onReceive(Context context, Intent intent) {
            // Answers BROADCAST_DIARY_INFO_UPDATE by refreshing the one diary fragment.
            getFragment().updateInfo();
        }
    }

    @Override
    public void onBackPressed() {
        DiaryPagerFragment fragment = getFragment();
        // Back does nothing until the fragment and its pager exist.
        if(fragment == null || fragment.getDiaryPager() == null)
            return;
        // todayNum() is used as the pager's page index. Away from today, back jumps there; on
        // today, two presses within 2000 ms finish the activity and end the process.
        if(fragment.getDiaryPager().getCurrentItem() == DateUtil.todayNum()){
            if(System.currentTimeMillis() - lastBackTime <2000){
                NewDiaryActivity.this.finish();
                System.exit(0);
            }else{
                BusinessUtil.showToast(R.string.again_quit,NewDiaryActivity.this);
                lastBackTime = System.currentTimeMillis();
            }
        }else{
            fragment.getDiaryPager().setCurrentItem(DateUtil.todayNum());
        }
    }
}

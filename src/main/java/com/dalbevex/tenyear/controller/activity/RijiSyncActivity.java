/*
 * Screen for logging in to the cloud account and running a manual sync. onCreate shows the
 * logged-in or logged-out state, sets the logout bar button, requests runtime permissions and
 * registers LocalMessageReceiver for "BROADCAST_LOCAL_MESSAGE". Tapping the account row starts
 * authorization or offers logout. Tapping the sync row authorizes first if needed, otherwise it
 * runs FastSyncClient.sync, whose outcomes are sent as local notifications carrying a follow-up
 * scheme. Authorization results arrive through the author callbacks and, for RijiAuthActivity,
 * through onActivityResult, which passes the returned tokens to RijiCloudConnect. Back sets
 * RESULT_CODE_RIJI_SYNC before finishing.
 */
package com.dalbevex.tenyear.controller.activity;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.dalbevex.tenyear.DiaryApplication;
import com.dalbevex.tenyear.R;
import com.dalbevex.tenyear.common.CommonNames;
import com.dalbevex.tenyear.common.PermissionListener;
import com.dalbevex.tenyear.common.Settings;
import com.dalbevex.tenyear.controller.activity.common.BaseActivity;
import com.dalbevex.tenyear.model.DiaryDashboard;
import com.dalbevex.tenyear.model.FastSyncClient;
import com.dalbevex.tenyear.model.cloud.RijiCloudConnect;
import com.dalbevex.tenyear.model.rijicloud.RijiAuthActivity;
import com.dalbevex.tenyear.model.rijicloud.RijiResponse;
import com.dalbevex.tenyear.util.DateUtil;
import com.dalbevex.tenyear.util.LocalMessageCenter;
import com.dalbevex.tenyear.util.StringUtil;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class RijiSyncActivity extends BaseActivity {

    /**
     * These four views are bound in onCreate before the first showStatus call, and every status
     * method writes to them.
     */
    private TextView accountTitle;
    private TextView accountValue;
    private TextView syncValue;
    private TextView syncInfo;

    private LocalMessageReceiver localMessageReceiver;

    /**
     * Created with the activity, so auth callbacks and broadcast handling post their view updates
     * to the main thread through it.
     */
    private Handler mHandler = new Handler();

    public static void StartActivity(Activity activity){
        if(activity == null){
            return;
        }

        Intent intent = new Intent(activity,RijiSyncActivity.class);
        // The caller receives the back-button result under INTENT_REQUEST_RIJI_SYNC.
        activity.startActivityForResult(intent,CommonNames.INTENT_REQUEST_RIJI_SYNC);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Pairs with the registration at the end of onCreate.
        DiaryApplication.getLocalBroadcastManager().unregisterReceiver(localMessageReceiver);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_riji_sync);

        setTitle(R.string.title_riji_sync);

        findViewById(R.id.cell_account).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                didTapAuthor();
            }
        });

        findViewById(R.id.cell_sync).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                didTapSync();
            }
        });

        TextView titleSync = findViewById(R.id.title_sync);
        titleSync.setText(R.string.sync_label);

        accountTitle = findViewById(R.id.setting_title_account);
        accountValue = findViewById(R.id.setting_value_account);
        syncValue = findViewById(R.id.setting_value_sync);
        syncInfo = findViewById(R.id.info);

        // Created here but registered only at the end of onCreate, after the initial status and
        // bar button are set.
        localMessageReceiver = new LocalMessageReceiver();

        // The first status text depends only on whether RijiCloudConnect already holds
        // authorization.
        if(RijiCloudConnect.getInstance().isAuthorized()){
            showStatusLogined(getString(R.string.sync_state_logined_autosync));
        }else{
            showStatusNotLogin(getString(R.string.sync_state_not_login));
        }

        updateRightButton();

        requestPermission();

        DiaryApplication.getLocalBroadcastManager().registerReceiver(localMessageReceiver,new IntentFilter("BROADCAST_LOCAL_MESSAGE"));
    }

    private void requestPermission(){
        // Asks at runtime for camera and external storage read permission.
        requestRunTimePermission(
                new String[]{Manifest.permission.CAMERA,Manifest.permission.READ_EXTERNAL_STORAGE},
                new PermissionListener() {
                    @Override
                    public void onGranted() {

                    }

                    @Override
                    public void onGranted(List<String> grantedList) {

                    }

                    @Override
                    public void onDenied(List<String> deniedList) {

                    }

                });
    }

    /**
     * The logout bar button exists only while authorized; passing null clears it after logout.
     * Tapping it goes through didTapAuthor, which asks for confirmation.
     */
    private void updateRightButton(){
       if(RijiCloudConnect.getInstance().isAuthorized() ){
          setRightBarButton(getString(R.string.sync_logout),new View.OnClickListener() {
              @Override
              public void onClick(View v) {
                  didTapAuthor();
              }
          } );
       }else{
           setRightBarButton(null,null);
       }
    }

    /**
     * Not authorized starts login. Authorized opens a dialog where the negative button logs out
     * and the positive one cancels.
     */
    private void didTapAuthor(){
        if(!RijiCloudConnect.getInstance().isAuthorized() ){
            author();
        }else{

            AlertDialog.Builder builder = new AlertDialog.Builder(RijiSyncActivity.this );
            builder.setNegativeButton(R.string.sync_logout, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    didTapLogout();
                }
            });

            builder.setPositiveButton(R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            builder.setMessage(R.string.sync_state_login);
            builder.show();
        }
    }

    /**
     * Logout goes through FastSyncClient, then the status and bar button are redrawn for the
     * logged-out state.
     */
    private void didTapLogout(){
        FastSyncClient.getInstance().logout();

        showStatusNotLogin(getString(R.string.sync_state_logout));

        updateRightButton();
    }

    private void didTapSync(){
        // A sync tap without authorization starts login, and a successful login calls didTapSync
        // again from the author callback.
        if(!RijiCloudConnect.getInstance().isAuthorized() ){
            author();

            return;
        }

        // The sync callbacks do not touch views; each one sends a local notification whose scheme
        // names the follow-up action.
        FastSyncClient.getInstance().sync(new FastSyncClient.FastSyncHandler() {
            @Override
            public void onFinished() {
                LocalMessageCenter.sendSyncFinishNotify(DiaryApplication.getContext().getString(R.string.msg_sync_finish), CommonNames.SCHEMA_PUSH_RELOAD_MAIN);
            }

            public void onError(String error) {

                // Errors map by string. "413" asks for relogin, "403" points to the account, and
                // "IOException", a stopped sync and a download error offer a retry. Any other
                // value is shown as is, with retry.
                if("413".equals(error)){
                    LocalMessageCenter.sendSyncErrorNotify(getString(R.string.sync_error_413),CommonNames.SCHEMA_SYNC_RELOGIN);
                }else if("403".equals(error)){
                    LocalMessageCenter.sendSyncErrorNotify(DiaryApplication.getContext().getString(R.string.msg_sync_error_not_login),CommonNames.SCHEMA_PUSH_ACCOUNT);
                }else if("IOException".equals(error)){
                    LocalMessageCenter.sendSyncErrorNotify(getString(R.string.sync_io_error),CommonNames.SCHEMA_SYNC_RETRY);
                }else if(FastSyncClient.ACTION_SYNC_STOPED.equals(error)) {
                    LocalMessageCenter.sendSyncErrorNotify(DiaryApplication.getContext().getString(R.string.msg_photo_sync_stop), CommonNames.SCHEMA_SYNC_RETRY);
                }else if(FastSyncClient.ACTION_ERROR_DOWNLOAD.equals(error)){
                    LocalMessageCenter.sendSyncErrorNotify(DiaryApplication.getContext().getString(R.string.msg_photo_download_error), CommonNames.SCHEMA_SYNC_RETRY);
                }else{
                    LocalMessageCenter.sendSyncErrorNotify(error,CommonNames.SCHEMA_SYNC_RETRY);
                }
            }

            @Override
            public void syncProcess(String msg) {
                // Progress messages carry the stop scheme, so the notification can halt the
                // running sync.
                LocalMessageCenter.sendSyncProcessMessage(msg,CommonNames.SCHEMA_SYNC_STOP);
            }
        });
    }

    private void author()
    {
        // Sync status is cleared before authorization starts, and nothing happens if already
        // authorized.
        if(!RijiCloudConnect.getInstance().isAuthorized() ){
            FastSyncClient.getInstance().clearSyncStatus();

            RijiCloudConnect.getInstance().author(new RijiCloudConnect.AuthCallback() {
                @Override
                public void didAuthSuccess() {
                    // On success the account UI is updated first, then the sync starts right away.
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            updateForAuthSuccess();

                            didTapSync();
                        }
                    }) ;
                }

                @Override
                public void didAuthFailure(final String msg) {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {

                            updateForAuthFailure();

                            // A null failure message skips the toast and leaves only the error
                            // text in the info line.
                            if(msg != null) {
                                Toast.makeText(RijiSyncActivity.this, msg,Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                }},this);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only results from RijiAuthActivity are handled here.
        if(requestCode == RijiAuthActivity.REQUEST_CODE) {

            if(resultCode == RijiAuthActivity.RESULT_CODE_SUCCESS) {
                try {
                    // The result JSON is read from the "riji_rep" extra and must contain
                    // "accesstoken", "refreshtoken" and "mail". A missing key or bad JSON throws
                    // JSONException and shows the login error.
                    JSONObject jsonObject = new JSONObject(data.getStringExtra("riji_rep"));

                    RijiResponse response = new RijiResponse();

                    response.setAccessToken(jsonObject.getString("accesstoken"));
                    response.setRefreshToken(jsonObject.getString("refreshtoken"));
                    response.setMail(jsonObject.getString("mail"));

                    RijiCloudConnect.getInstance().onAuthSuccess(response);
                } catch (JSONException e) {
                    e.printStackTrace();

                    updateForAuthFailure();
                }
            }else{
               updateForAuthFailure();
            }
        }
    }

    /**
     * Only the info line changes, so the account and sync rows keep their earlier state.
     */
    private void updateForAuthFailure(){
        syncInfo.setText(R.string.sync_state_login_error);
    }

    private void updateForAuthSuccess(){
        // Clears any earlier error or status message from the info line.
        syncInfo.setText("");

        accountValue.setText(RijiCloudConnect.getInstance().getMail());
        accountTitle.setText(R.string.sync_state_logined);
        syncValue.setText(R.string.sync_click_start);
        updateRightButton();

        // Refreshes the dashboard with a null callback, so nothing here waits for the result.
        DiaryDashboard.getInstance().dashboard(RijiSyncActivity.this,null);
    }

    private void showStatusNotLogin(String msg){
        syncInfo.setText(msg);
        accountTitle.setText(R.string.sync_state_wait_login);
        accountValue.setText(R.string.sync_action_login);
        syncValue.setText(R.string.sync_please_login);
    }

    private void showStatusLogined(String msg){
        syncInfo.setText(msg);
        accountTitle.setText(R.string.sync_state_logined);

        accountValue.setText(RijiCloudConnect.getInstance().getMail());

        // The last sync time is stored as a number in a string, and an empty value means no sync
        // has finished yet.
        String dateStr = Settings.getStringValue("KEY_LAST_SYNC_TIME");
        if(StringUtil.isEmpty(dateStr)){
            syncValue.setText(R.string.sync_status_never);
        }else{
            syncValue.setText(getString(R.string.sync_last_at) + DateUtil.shortDateFormatForTime(Long.parseLong(dateStr)));
        }
    }

    @Override
    public void onBackPressed()
    {
        // Sets a result code before finishing so the calling screen can react to changes made
        // here.
        setResult(CommonNames.RESULT_CODE_RIJI_SYNC);
        finish();
    }

    /**
     * Updates the info line and last-sync value from local messages sent while this screen is
     * alive.
     */
    class LocalMessageReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, final Intent intent) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    // A message without text leaves the current info line as it is.
                    if(intent.getStringExtra("LOCAL_MESSAGE_TEXT") != null) {
                        syncInfo.setText(intent.getStringExtra("LOCAL_MESSAGE_TEXT"));
                    }

                    String type = intent.getStringExtra("LOCAL_MESSAGE_TYPE");
                    // Only a success message re-reads KEY_LAST_SYNC_TIME, so the "last synced at"
                    // value changes only after a successful sync.
                    if("LOCAL_MESSAGE_TYPE_SUCCESS".equals(type)){
                        String dateStr = Settings.getStringValue("KEY_LAST_SYNC_TIME");

                        if(StringUtil.isEmpty(dateStr)){
                            syncValue.setText(R.string.sync_status_never);
                        }else{
                            syncValue.setText(getString(R.string.sync_last_at) + DateUtil.shortDateFormatForTime(Long.parseLong(dateStr)));
                        }
                    }
                }
            });
        }
    }
}

/*
 * Hosts the main screen: a three-page ViewPager (home, diary, settings) with a custom tab strip,
 * opened on the diary page. It also ties the screen to cloud sync: it starts a sync on creation
 * and after an edited diary comes back, and it listens on the app's local broadcast manager for
 * diary-update, sync-error and invalid-credential messages. onActivityResult routes replies from
 * child screens (cloud login, settings, photo, editor, search, cover picker, lock pattern) back
 * into the fragments. The isActive flag is set in onResume and cleared in onPause, and it keeps
 * sync error dialogs from opening while the screen is not in front. The receivers registered in
 * onCreate are unregistered in onDestroy.
 */
package com.dalbevex.tenyear.controller.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;
import androidx.appcompat.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.dalbevex.tenyear.DiaryApplication;
import com.dalbevex.tenyear.R;
import com.dalbevex.tenyear.common.CommonNames;
import com.dalbevex.tenyear.common.Settings;
import com.dalbevex.tenyear.controller.activity.lock.LockActivity;
import com.dalbevex.tenyear.controller.fragment.DiaryPagerFragment;
import com.dalbevex.tenyear.controller.fragment.HomeFragment;
import com.dalbevex.tenyear.controller.fragment.SettingFragment;
import com.dalbevex.tenyear.model.DiaryDashboard;
import com.dalbevex.tenyear.model.DiarySearchContext;
import com.dalbevex.tenyear.model.FastSyncClient;
import com.dalbevex.tenyear.model.cloud.CloudConnect;
import com.dalbevex.tenyear.model.cloud.CloudManager;
import com.dalbevex.tenyear.model.cloud.RijiCloudConnect;
import com.dalbevex.tenyear.model.rijicloud.RijiAuthActivity;
import com.dalbevex.tenyear.model.rijicloud.RijiResponse;
import com.dalbevex.tenyear.util.AnalyticsHelper;
import com.dalbevex.tenyear.util.BusinessUtil;
import com.dalbevex.tenyear.util.DateUtil;
import com.dalbevex.tenyear.util.GoBackgroundReceiver;
import com.dalbevex.tenyear.util.StringUtil;
import com.dalbevex.tenyear.widgets.CustomTabLayout;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class MainTabActivity extends AppCompatActivity{
    private String[] tabTxts;
    private HomeFragment homeFragment;
    /**
     * Time of the last back press made while the diary pager was on today's page; a second such
     * press within 2000 ms of it exits.
     */
    private long lastBackTime = 0;
    private GoBackgroundReceiver receiver;
    /**
     * Set when the editor reports a change. onResume then refreshes and syncs once and clears the
     * flag, so the work runs when the screen is in front again.
     */
    private boolean isDiaryChanged = false;
    ViewPager mViewPager;
    private DiaryInfoUpdateReceiver diaryInfoUpdateReceiver;
    private DiaryPagerFragment diaryPagerFragment;
    private SettingFragment settingFragment;
    /**
     * Created while the activity is constructed on the main thread, so runnables posted to it run
     * on the UI thread; the auth callbacks use it before touching views or starting a sync.
     */
    private Handler mHandler = new Handler();

    /**
     * Brings the main screen forward on its diary tab at the given month and day; onNewIntent
     * turns the pager there.
     */
    public static void ShowDiary(Activity activity, int month, int day) {
        Intent intent = new Intent(activity, MainTabActivity.class);
        // CLEAR_TOP together with SINGLE_TOP closes any activities above a running instance and
        // hands the intent to that instance's onNewIntent, instead of creating a second main
        // screen.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("month", month);
        intent.putExtra("day", day);
        activity.startActivity(intent);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Only intents that carry a month move the pager. A missing day reads as 0, and page 1 is
        // the diary tab in HomePagerAdapter.
        if (intent.hasExtra("month")) {
            diaryPagerFragment.showDiaryForYmd(intent.getIntExtra("month", 0), intent.getIntExtra("day", 0));
            mViewPager.setCurrentItem(1);
        }
    }

    /**
     * Starts the cloud login (RijiAuthActivity); onActivityResult passes its reply on. A
     * successful login loads the dashboard and starts a sync.
     */
    public void author() {
        // Does nothing when already authorized; otherwise the old sync status is cleared before a
        // new login starts.
        if (!RijiCloudConnect.getInstance().isAuthorized()) {
            FastSyncClient.getInstance().clearSyncStatus();

            RijiCloudConnect.getInstance().author(new RijiCloudConnect.AuthCallback() {
                @Override
                public void didAuthSuccess() {
                    // The callback is posted through mHandler, so the dashboard request and the
                    // sync start on the main thread whatever thread delivered it.
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // The settings tab shows the account's storage once the dashboard arrives.
                            DiaryDashboard.getInstance().dashboard(MainTabActivity.this, (data, error) -> mHandler.post(() -> settingFragment.updateStorageUsage()));
                            FastSyncClient.getInstance().sync(MainTabActivity.this);
                        }
                    });
                }

                @Override
                public void didAuthFailure(final String msg) {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // A null message ends the failed login without a toast.
                            if (msg != null) {
                                Toast.makeText(MainTabActivity.this, msg, Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                }
            }, this);
        }
    }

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
        // Undoes the registrations from onCreate: the system receiver on the activity, and the
        // other two on the local broadcast manager. One unregister call removes syncErrorReceiver
        // from both of its filters.
        unregisterReceiver(receiver);
        DiaryApplication.getLocalBroadcastManager().unregisterReceiver(diaryInfoUpdateReceiver);
        DiaryApplication.getLocalBroadcastManager().unregisterReceiver(syncErrorReceiver);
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
        // With a lock pattern saved and the background flag set, the lock screen opens on return.
        // The flag is cleared first, so a later onResume without another trip to the background
        // does not ask again.
        if (!StringUtil.isEmpty(Settings.getLockPattern()) && DiaryApplication.isBackground()) {
            DiaryApplication.setBackground(false);
            LockActivity.startLockActivity(this,LockActivity.VALIDATE_PATTERN);
        }
        AnalyticsHelper.onResume(this);
        isActive = true;
        // An edit reported in onActivityResult is handled here, because that callback runs before
        // onResume.
        if(isDiaryChanged){
            didDiaryChanged();
        }
    }

    private void didDiaryChanged(){
        // The flag is cleared before the refresh, so a following onResume does not refresh or sync
        // a second time.
        isDiaryChanged = false;
        updateDiaryInfo();
        FastSyncClient.getInstance().sync(MainTabActivity.this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With automatic dark mode on, the time of day picks the mode each time the screen is built.
        Settings.initDarkMode();
        setContentView(R.layout.activity_main);
        // After recreation the FragmentManager has already restored the fragments, and the pager
        // adapter reuses those instances rather than calling getItem. The fields are pointed at
        // them so that updateDiaryInfo and the result handlers act on the fragments actually on
        // screen; any not found is created below.
        if (savedInstanceState != null){
            List<Fragment> fragments = getSupportFragmentManager().getFragments();
            if (fragments != null) {
                for (Fragment fragment : fragments) {
                    if (fragment instanceof HomeFragment) {
                        homeFragment = (HomeFragment)fragment;

                    } else if (fragment instanceof DiaryPagerFragment) {
                        diaryPagerFragment = (DiaryPagerFragment)fragment;
                    } else if (fragment instanceof SettingFragment) {
                        settingFragment = (SettingFragment)fragment;
                    }
                }
            }
        }
        // Reached on a fresh start, or when a fragment was not among the restored ones.
        if(homeFragment == null){
            homeFragment = new HomeFragment();
        }
        if(diaryPagerFragment == null){
            diaryPagerFragment = new DiaryPagerFragment();
        }
        if(settingFragment == null){
            settingFragment = new SettingFragment();
        }
        // This receiver is registered on the activity for the system broadcast
        // ACTION_CLOSE_SYSTEM_DIALOGS. The receivers below go through the app's local broadcast
        // manager, which carries only broadcasts sent inside the app.
        receiver = new GoBackgroundReceiver();
        MainTabActivity.this.registerReceiver(receiver, new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
        diaryInfoUpdateReceiver = new DiaryInfoUpdateReceiver();
        IntentFilter intentFilter = new IntentFilter("BROADCAST_DIARY_INFO_UPDATE");
        DiaryApplication.getLocalBroadcastManager().registerReceiver(diaryInfoUpdateReceiver,intentFilter);

        tabTxts = new String[]{getString(R.string.tab_home),getString(R.string.tab_diary),getString(R.string.tab_settings)};
        mViewPager = findViewById(R.id.pager);
        HomePagerAdapter adapter = new HomePagerAdapter(getSupportFragmentManager());
        mViewPager.setAdapter(adapter);
        // A limit of 2 keeps all three pages alive from any position, so each fragment keeps its
        // view while another tab is shown.
        mViewPager.setOffscreenPageLimit(2);
        // Opens on the diary page (index 1), not on the first tab.
        mViewPager.setCurrentItem(1);
        //设置ViewPager
        CustomTabLayout mTabLayout = findViewById(R.id.tab);
        mTabLayout.setupWithViewPager(mViewPager);

        // A sync starts each time the screen is created, including after a restart.
        FastSyncClient.getInstance().sync(MainTabActivity.this);
        IntentFilter filter = new IntentFilter("BROADCAST_SYNC_ERROR");
        IntentFilter invalidCredentialsFilter = new IntentFilter("BROADCAST_INVALID_CREDENTIALS");
        // The same receiver is registered under two filters, and its onReceive tells them apart by
        // action.
        DiaryApplication.getLocalBroadcastManager().registerReceiver(syncErrorReceiver, filter);
        DiaryApplication.getLocalBroadcastManager().registerReceiver(syncErrorReceiver, invalidCredentialsFilter);
    }

    /**
     * Refreshes the home and diary fragments but not the settings one. It is used by the update
     * broadcast, by the settings and photo results, and after an edit.
     */
    private void updateDiaryInfo(){
        if(homeFragment != null){
            homeFragment.updateInfo();
        }
        if(diaryPagerFragment != null){
            diaryPagerFragment.updateInfo();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without inflating a menu, so the options menu stays empty.
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The login reply holds accesstoken, refreshtoken and mail as JSON text in "riji_rep".
        if (requestCode == RijiAuthActivity.REQUEST_CODE) {
            if (resultCode == RijiAuthActivity.RESULT_CODE_SUCCESS) {
                try {
                    // On the success code, data must carry riji_rep. A missing key makes getString
                    // throw JSONException, which ends in the same login-error toast as a failed
                    // result.
                    JSONObject jsonObject = new JSONObject(data.getStringExtra("riji_rep"));
                    RijiResponse response = new RijiResponse();
                    response.setAccessToken(jsonObject.getString("accesstoken"));
                    response.setRefreshToken(jsonObject.getString("refreshtoken"));
                    response.setMail(jsonObject.getString("mail"));
                    RijiCloudConnect.getInstance().onAuthSuccess(response);
                } catch (JSONException e) {
                    e.printStackTrace();
                    BusinessUtil.showToast(R.string.sync_state_login_error, MainTabActivity.this);
                }
            } else {
                BusinessUtil.showToast(R.string.sync_state_login_error, MainTabActivity.this);
            }
            return;
        }
        switch (requestCode){
            case CommonNames.INTENT_REQUEST_SETTINGS:
                // A settings change refreshes at once, since no edit flag is involved.
                if(resultCode == CommonNames.RESULT_CODE_CHANGED){
                    updateDiaryInfo();
                } else if (resultCode == CommonNames.RESULT_CODE_RESTART) {
                    // A display setting changed: the main screen is rebuilt as after a dark-mode change.
                    Intent intent = new Intent(this, MainTabActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    finish();
                }
                break;
            case CommonNames.INTENT_REQUEST_SHOW_PHOTO:
                if(resultCode == CommonNames.RESULT_CODE_PHOTO_DELETED){
                    updateDiaryInfo();
                }
                break;
            // Only marks the change; the refresh and sync run in onResume.
            case CommonNames.INTENT_REQUEST_EDIT_DIRY:
                if(resultCode == CommonNames.RESULT_CODE_CHANGED){
                    isDiaryChanged = true;
                }
                break;
            // Replies whose request code matches no case above are told apart here by result code;
            // the first match acts and the rest are skipped.
            default:
                if(resultCode == CommonNames.RESULT_CODE_SHOW_DIARY){
                    int month = data.getIntExtra("month",0);
                    int day = data.getIntExtra("day",0);
                    // Month and day default to 0 when the reply lacks them. The pager then turns
                    // to the diary page, as in onNewIntent.
                    diaryPagerFragment.showDiaryForYmd(month,day);
                    mViewPager.setCurrentItem(1);
                    break;
                }
                if(resultCode == CommonNames.RESULT_CODE_DIARY_SEARCH){
                    // The search context is passed on unchanged; the result screen's own reply
                    // returns to this method under INTENT_REQUEST_SEARCH_RESULT.
                    DiarySearchContext searchContext = (DiarySearchContext)data.getSerializableExtra("searchContext");
                    Intent intent = new Intent(MainTabActivity.this,SearchResultActivity.class);
                    intent.putExtra("searchContext",searchContext);
                    startActivityForResult(intent,CommonNames.INTENT_REQUEST_SEARCH_RESULT);
                    return;
                }
                if(resultCode == CommonNames.RESULT_CODE_SELECTED_COVER){
                    String coverName = data.getStringExtra("selectedCover");
                    // An empty or missing cover name leaves the home cover unchanged.
                    if(!StringUtil.isEmpty(coverName)){
                        homeFragment.didSelectedCoverImage(coverName);
                    }
                    return;
                }
                // request 1 sets the lock pattern, request 2 closes it
                if(resultCode == LockActivity.PATTERN_SUCCEED && (requestCode == LockActivity.SET_PATTERN || requestCode == LockActivity.CANCEL_PATTERN)){
                    if(requestCode == LockActivity.CANCEL_PATTERN){
                        Settings.removeLockPattern();
                    }
                    settingFragment.updateLockPatternSwitch();
                }
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // Back does nothing until the diary fragment and its pager exist.
        if(diaryPagerFragment == null || diaryPagerFragment.getDiaryPager() == null)
            return;
        // DateUtil.todayNum() serves as a page index of the diary pager. Away from today, back
        // jumps there; on today, two presses within 2000 ms exit. Example: presses at 10000 ms and
        // 11500 ms differ by 1500, which is under 2000, so the app exits. A gap of 2500 ms only
        // shows the toast and starts a new window.
        if(diaryPagerFragment.getDiaryPager().getCurrentItem() == DateUtil.todayNum()){
            if(System.currentTimeMillis() - lastBackTime <2000){
                MainTabActivity.this.finish();
                // System.exit(0) ends the whole process, not just this activity.
                System.exit(0);
            }else{
                BusinessUtil.showToast(R.string.again_quit,MainTabActivity.this);
                lastBackTime = System.currentTimeMillis();
            }
        }else{
            diaryPagerFragment.getDiaryPager().setCurrentItem(DateUtil.todayNum());
        }
    }

    /**
     * Created with the activity, so it exists before onCreate registers it.
     */
    private SyncErrorReceiver syncErrorReceiver = new SyncErrorReceiver();

    class SyncErrorReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            // For invalid credentials, sync is stopped and the token refreshed, but only when a
            // cloud connection exists and sync is not already stopped. A successful refresh
            // restarts sync through AutoSync; a failed one shows the error dialog.
            if ("BROADCAST_INVALID_CREDENTIALS".equals(intent.getAction())) {
                final CloudConnect connect = CloudManager.getInstance().cloudConnect;
                if (connect != null && CloudManager.getInstance().syncStatus != CloudManager.SyncStatusEnum.SyncStatusStop) {
                    CloudManager.getInstance().stop();
                    connect.refreshToken(new CloudConnect.AuthCallback() {
                        @Override
                        public void didAuthSuccess() {
                            CloudManager.AutoSync(MainTabActivity.this);
                        }

                        @Override
                        public void didAuthFailure(String message) {
                            showSyncError();
                        }
                    });
                }
            } else {
                // Any other action, here BROADCAST_SYNC_ERROR, stops sync and shows the dialog.
                CloudManager.getInstance().stop();
                showSyncError();
            }
        }
    }

    private void showSyncError(){
        // When the screen is not in front the error is dropped, not queued for later.
        if(!isActive){
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(MainTabActivity.this);
        builder.setMessage(R.string.sync_error);
        builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        });
        builder.show();
    }

    /**
     * Answers BROADCAST_DIARY_INFO_UPDATE by refreshing the home and diary fragments.
     */
    class DiaryInfoUpdateReceiver extends BroadcastReceiver{
        @Override
        public void onReceive(Context context, Intent intent) {
            updateDiaryInfo();
        }
    }

    /**
     * Maps positions 0 to 2 onto the three fragment fields. Through TabLayoutAdapterIF it also
     * builds each tab's view from tabTxts and imageResId at the same index, tinted with the theme
     * color when the tab is current and gray otherwise.
     */
    private class HomePagerAdapter extends FragmentPagerAdapter implements CustomTabLayout.TabLayoutAdapterIF {
        private int[] imageResId = {
                R.drawable.tab_me,
                R.drawable.tab_diary,
                R.drawable.tab_setup
        };
        public HomePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            switch (position){
                case 0:
                    return homeFragment;
                case 1:
                    return diaryPagerFragment;
                case 2:
                    return settingFragment;
            }
            // Reached only for positions outside 0 to 2, which getCount never offers.
            return null;
        }

        @Override
        public int getCount() {
            return 3;
        }

        @Override
        public View getTabView(int position, int currentItem) {
            // Inflated without a parent, for the tab strip to attach. The layout must contain
            // tab_title and tab_icon, because this method uses them without null checks.
            View view = LayoutInflater.from(MainTabActivity.this).inflate(R.layout.custom_tab,null);
            TextView title = view.findViewById(R.id.tab_title);
            title.setText(tabTxts[position]);
            title.setTextColor(position == currentItem ? Settings.getTheamColor():getResources().getColor(R.color.gray));
            ImageView imageView = view.findViewById(R.id.tab_icon);
            imageView.setImageResource(imageResId[position]);
            imageView.setColorFilter(position == currentItem ? Settings.getTheamColor():Color.parseColor("#929292"));
            return view;
        }

        @Override
        public void updateTabView(View tabView, int position, int currentItem) {
            // Re-applies the text, icon and tint to an existing tab view when the current tab
            // changes, and skips whichever child view is missing.
            TextView title = tabView.findViewById(R.id.tab_title);
            if(title != null){
                title.setText(tabTxts[position]);
                title.setTextColor(position == currentItem ? Settings.getTheamColor():getResources().getColor(R.color.gray));
            }
            ImageView imageView = tabView.findViewById(R.id.tab_icon);
            if(imageView != null){
                imageView.setImageResource(imageResId[position]);
                imageView.setColorFilter(position == currentItem ? Settings.getTheamColor():Color.parseColor("#929292"));
            }
        }
    }
}

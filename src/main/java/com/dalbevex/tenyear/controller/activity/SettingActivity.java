/*
 * Builds the diary's settings screen: start-year range, interface language, lock pattern, data
 * sync, feedback and an in-app update check. onCreate wires each cell to a handler. The dialogs
 * write choices to Settings and refresh the matching label, while sync and lock-pattern work goes
 * to other activities whose results return through onActivityResult. The update flow is a small
 * state machine held in updateState: checkversion queries the server on a worker thread,
 * downloadNewVersion saves the package to the app's external Downloads folder while a wrapped
 * response body reports progress, and installUpdate opens the saved file. Worker threads never
 * touch views; they post every result through versionHandler to the main thread, where
 * setUpdateState redraws the version label.
 */
package com.dalbevex.tenyear.controller.activity;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Switch;
import android.widget.TextView;

import com.squareup.okhttp.Interceptor;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.squareup.okhttp.ResponseBody;
import com.dalbevex.tenyear.R;
import com.dalbevex.tenyear.common.CommonNames;
import com.dalbevex.tenyear.common.LoadingDialog;
import com.dalbevex.tenyear.common.Settings;
import com.dalbevex.tenyear.controller.activity.common.BaseActivity;
import com.dalbevex.tenyear.controller.activity.lock.LockActivity;
import com.dalbevex.tenyear.util.BusinessUtil;
import com.dalbevex.tenyear.util.DateUtil;
import com.dalbevex.tenyear.util.LocalUtil;
import com.dalbevex.tenyear.util.PdfFileProvider;
import com.dalbevex.tenyear.util.SNSystemInfo;
import com.dalbevex.tenyear.util.StringUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.UnknownHostException;
import java.util.ArrayList;

import okio.Buffer;
import okio.BufferedSource;
import okio.ForwardingSource;
import okio.Okio;
import okio.Source;

import org.apache.commons.io.IOUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class SettingActivity extends BaseActivity {

    /**
     * Its checked state is redrawn from the stored pattern rather than kept from the user's tap;
     * see updateLockPatternSwitch.
     */
    private Switch lockPatternSwitch;
    private View changeLockPattern;
    private TextView syncStatus;
    private TextView startYearText;
    private TextView currentLanguage;
    private TextView checkVersionLabel;
    /**
     * Absolute path of the downloaded update. It is written by checkversion and by the download
     * thread, read by installUpdate, and stays null until one of them runs.
     */
    private String newVersionPath;

    /**
     * Intent extra carried into the restarted screen after a language change, so the new instance
     * knows the back key must lead to the main tabs.
     */
    private static String KEY_LANG_CHANGED = "language_is_changed";

    /**
     * Stages of the update check and download; each value maps to one label text and colour in
     * setUpdateState.
     */
    private enum UpdateState {
        CHECK_ERROR,
        IS_NEW,
        NEED_UPDATE,
        DOWNLOADING,
        DOWNLOAD_ERROR,
        DOWNLOAD_SUCCESS,
    }

    /**
     * Null until the first result arrives. checkVersion and checkversion read it to ignore taps
     * while downloading and to go straight to install once a file is saved.
     */
    private UpdateState updateState;

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        updateLockPatternSwitch();
    }

    /**
     * Order matters here: checkVersionLabel is looked up before checkVersionInBackground runs,
     * because even an early return from checkversion calls setUpdateState, which writes to that
     * label.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
        // Replaces the field's initial false; only an instance started by didTapLanguage after a
        // language change receives true.
        this.isLanguageChanged = this.getIntent().getBooleanExtra(KEY_LANG_CHANGED, false);

        startYearText = findViewById(R.id.setting_value_year);
        // Shows a ten-year span starting at the stored year, so a start year of 2005 reads "2005 ~
        // 2014".
        startYearText.setText(String.format("%d ~ %d", Settings.getStartYear(), Settings.getStartYear() + 9));

        currentLanguage = findViewById(R.id.setting_value_language);
        currentLanguage.setText(getLanguageString());

        this.findViewById(R.id.cell_data_sync).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                didTapDataSync();
            }
        });

        this.findViewById(R.id.cell_year).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                didTapYear();
            }
        });

        this.findViewById(R.id.cell_language).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                didTapLanguage();
            }
        });

        this.findViewById(R.id.cell_mail).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                didTapMail();
            }
        });

        this.findViewById(R.id.cell_qq).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                didTapQQ();
            }
        });

        syncStatus = findViewById(R.id.setting_value_sync);
        updateSyncStatus();

        try {
            PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
            ((TextView) findViewById(R.id.version)).setText(info.versionName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // The didTapQQ cell stays visible only when the local_name string resource is exactly
        // "cn".
        if (!"cn".equals(getString(R.string.local_name))) {
            findViewById(R.id.cell_qq).setVisibility(View.GONE);
        }

        lockPatternSwitch = findViewById(R.id.setting_value_password);
        // The switch toggles itself on tap before this runs. If the lock screen is left without
        // success, onResume resets it from the stored pattern.
        lockPatternSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                didTapLockPattern();
            }
        });
        changeLockPattern = findViewById(R.id.cell_change_password);
        changeLockPattern.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LockActivity.startLockActivity(SettingActivity.this, LockActivity.CHANGE_PATTERN);
            }
        });

        checkVersionLabel = findViewById(R.id.label_check_version);
        findViewById(R.id.cell_check_version).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkVersion();
            }
        });
        // Runs a silent check on open so the label shows the update state without a tap; an
        // already saved package sets DOWNLOAD_SUCCESS at once.
        checkVersionInBackground();
    }

    /**
     * A stored pattern means this tap should remove it, so the lock screen opens in cancel mode;
     * otherwise it opens to set a new one.
     */
    private void didTapLockPattern() {
        if (!StringUtil.isEmpty(Settings.getLockPattern())) {
            LockActivity.startLockActivity(this, LockActivity.CANCEL_PATTERN);
        } else {
            LockActivity.startLockActivity(this, LockActivity.SET_PATTERN);
        }
    }

    /**
     * Keeps the switch and the change-pattern cell in step with Settings: both follow whether a
     * non-empty pattern is stored. Called from onResume and after a successful lock result.
     */
    private void updateLockPatternSwitch() {
        if (!StringUtil.isEmpty(Settings.getLockPattern())) {
            lockPatternSwitch.setChecked(true);
            changeLockPattern.setVisibility(View.VISIBLE);
        } else {
            lockPatternSwitch.setChecked(false);
            changeLockPattern.setVisibility(View.GONE);
        }
    }

    private void updateSyncStatus() {
        // An empty or missing value shows the never-synced text; any other value is shown exactly
        // as stored.
        String lastSync = Settings.getStringValue("KEY_LAST_SYNC");
        if (StringUtil.isEmpty(lastSync)) {
            syncStatus.setText(R.string.sync_status_never);
        } else {
            syncStatus.setText(lastSync);
        }
    }

    /**
     * Set once the start year changes, so the caller receives RESULT_CODE_CHANGED and can reload
     * the diary.
     */
    private boolean needRefreshDiary = false;
    @Override
    public void onBackPressed() {
        if (needRefreshDiary) {
            setResult(CommonNames.RESULT_CODE_CHANGED);
        }
        // Finishes any child started from here with that request code before this screen closes.
        finishActivity(CommonNames.INTENT_REQUEST_SETTINGS);
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data){
        super.onActivityResult(requestCode, resultCode, data);
        // Any return from the sync screen refreshes the label, whatever its result code.
        if (requestCode == CommonNames.INTENT_REQUEST_DATA_SYNC ) {
            updateSyncStatus();
        } else
        if (resultCode == LockActivity.PATTERN_SUCCEED) {
            // Matches only when the request code equals the mode passed to startLockActivity. The
            // pattern is removed here on a successful cancel, while a newly set pattern is only
            // read back from Settings.
            if (requestCode == LockActivity.SET_PATTERN || requestCode == LockActivity.CANCEL_PATTERN) {
                if (requestCode == LockActivity.CANCEL_PATTERN) {
                    Settings.removeLockPattern();
                }
                updateLockPatternSwitch();
            }
        }
    }

    private void didTapDataSync() {
        Log.d("Settings", "didTapDataSync");
        Intent intent = new Intent(this, RijiSyncActivity.class);
        startActivityForResult(intent, CommonNames.INTENT_REQUEST_DATA_SYNC);
    }

    private void didTapYear() {
        AlertDialog.Builder builder = new AlertDialog.Builder(SettingActivity.this);
        builder.setTitle(R.string.title_diary_start_year);
        int selected = Settings.getStartYear();
        // One entry per start year, from 2005 to the current year inclusive. Entry i reads from
        // 2005 + i to 2014 + i, so index 3 is "2008 ~ 2017".
        CharSequence items[] = new CharSequence[DateUtil.currentYear() - 2005 + 1];
        for (int y = 2005; y <= DateUtil.currentYear(); y++) {
            items[y - 2005] = String.format("%d ~ %d", y, y + 9);
        }
        // The stored year minus 2005 gives the preselected index, the inverse of the mapping in
        // the click handler below.
        builder.setSingleChoiceItems(items, selected - 2005, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Choosing any entry, even the one already checked, marks the diary for refresh
                // and saves the year.
                SettingActivity.this.needRefreshDiary = true;
                int y = which + 2005;
                SettingActivity.this.startYearText.setText(String.format("%d ~ %d", y, y + 9));
                Settings.setStartYear(y);
                dialog.dismiss();
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.show();
    }

    /**
     * This initializer runs before onCreate, which then replaces the value with the intent extra.
     */
    private boolean isLanguageChanged = false;
    private void didTapLanguage() {
        AlertDialog.Builder builder = new AlertDialog.Builder(SettingActivity.this);
        builder.setTitle(R.string.language);

        final String language = getLanguageString();
        final ArrayList<String> lanList = new ArrayList<>();
        lanList.add(getString(R.string.english));
        lanList.add(getString(R.string.japanese));
        lanList.add(getString(R.string.chinese));
        // Moves the current language to the front so that index 0, checked below, is always the
        // current one. getLanguageString returns one of these three strings, so a match is found.
        for (int i = 0; i < lanList.size(); i++) {
            if (lanList.get(i).equals(language)) {
                lanList.remove(i);
                lanList.add(0, language);
                break;
            }
        }

        // The list always holds three names, so the array fits exactly.
        builder.setSingleChoiceItems(lanList.toArray(new CharSequence[3]), 0, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String selected = lanList.get(which);
                // Choosing the current language only closes the dialog. Any other choice saves the
                // locale, applies it, and restarts this screen so its texts load in the new
                // language.
                if (!language.equals(selected)) {
                    isLanguageChanged = true;
                    currentLanguage.setText(lanList.get(which));
                    if (selected.equals(getString(R.string.english))) {
                        Settings.saveLocal(Settings.KEY_LANGUAGE_EN);
                    } else
                    if (selected.equals(getString(R.string.japanese))) {
                        Settings.saveLocal(Settings.KEY_LANGUAGE_JP);
                    } else
                    if (selected.equals(getString(R.string.chinese))) {
                        Settings.saveLocal(Settings.KEY_LANGUAGE_ZH_CN);
                    }

                    LocalUtil.setLocaleLanguage(SettingActivity.this);
                    Intent settingIntent = new Intent(SettingActivity.this, SettingActivity.class);
                    // isLanguageChanged is always true at this point, so the new instance routes
                    // the back key to the main tabs.
                    settingIntent.putExtra(KEY_LANG_CHANGED, isLanguageChanged);
                    startActivity(settingIntent);
                    SettingActivity.this.finish();
                }
                dialog.dismiss();
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.show();
    }

    private void didTapMail() {
        Intent data=new Intent(Intent.ACTION_SENDTO);
        data.setData(Uri.parse("mailto:feedback@diary.example"));
        // The subject carries the app version and the body a separator line followed by the system
        // info text, both taken from the SNSystemInfo singleton.
        data.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.feedback_title) + " " + SNSystemInfo.getInstance().getAppVersion());
        data.putExtra(Intent.EXTRA_TEXT, "\n=========================\n" + SNSystemInfo.getInstance().toString());
        this.startActivity(data);
    }

    private void didTapQQ() {
        ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        // Copies a fixed number to the clipboard; a one-button dialog then confirms the copy.
        ClipData clip = ClipData.newPlainText(null, "100000000");
        clipboard.setPrimaryClip(clip);

        AlertDialog.Builder builder = new AlertDialog.Builder(SettingActivity.this);
        builder.setTitle("恭喜");
        builder.setMessage("QQ号已经复制到剪切板");
        builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.show();
    }

    /**
     * Used only by downloadNewVersion, and each download adds its own progress interceptor to it.
     * The version check builds a separate client.
     */
    private final OkHttpClient client = new OkHttpClient();

    /**
     * Records the new state and redraws the label. A null state is stored but leaves the label
     * unchanged. IS_NEW also calls BusinessUtil.deleteVersionUpdateApk.
     */
    private void setUpdateState(UpdateState state) {
        updateState = state;
        if (updateState != null) {
            switch (updateState) {
                case CHECK_ERROR:
                    checkVersionLabel.setText(R.string.check_version_error);
                    checkVersionLabel.setTextColor(getResources().getColor(R.color.red));
                    break;
                case IS_NEW:
                    checkVersionLabel.setText(R.string.check_version_is_new);
                    checkVersionLabel.setTextColor(getResources().getColor(R.color.gray));
                    BusinessUtil.deleteVersionUpdateApk(this);
                    break;
                case NEED_UPDATE:
                    checkVersionLabel.setText(R.string.check_version_need_update);
                    checkVersionLabel.setTextColor(getResources().getColor(R.color.red));
                    break;
                case DOWNLOADING:
                    checkVersionLabel.setText(R.string.check_version_downloading);
                    checkVersionLabel.setTextColor(getResources().getColor(R.color.red));
                    break;
                case DOWNLOAD_ERROR:
                    checkVersionLabel.setText(R.string.check_version_download_error);
                    checkVersionLabel.setTextColor(getResources().getColor(R.color.red));
                    break;
                case DOWNLOAD_SUCCESS:
                    checkVersionLabel.setText(R.string.check_version_download_success);
                    checkVersionLabel.setTextColor(getResources().getColor(R.color.red));
                    break;
            }
        }
    }

    private void checkVersion() {
        // A tap while downloading is ignored, and a tap after a saved download installs it instead
        // of checking again.
        if (updateState == UpdateState.DOWNLOADING) return;
        if (updateState == UpdateState.DOWNLOAD_SUCCESS) {
            installUpdate();
            return;
        }
        final LoadingDialog loadingDialog = new LoadingDialog(this, getString(R.string.check_version_checking));
        loadingDialog.show();
        checkversion(new CheckversionListener() {
            public void didLoadedCheckversion(String appversion, final String url) {
                // compareVersions is called before the null test, so a failed check reaches the
                // CHECK_ERROR branch only when that call returns zero or less for null. A positive
                // result offers the update.
                if (BusinessUtil.compareVersions(appversion) > 0) {
                    loadingDialog.dismiss();
                    setUpdateState(UpdateState.NEED_UPDATE);

                    AlertDialog.Builder builder = new AlertDialog.Builder(SettingActivity.this);
                    builder.setTitle(getString(R.string.check_version_need_update));
                    builder.setMessage(getString(R.string.check_version_please_download));
                    // Without a download URL, the dialog offers only cancel.
                    if (!StringUtil.isEmpty(url)) {
                        builder.setPositiveButton(getString(R.string.download), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                downloadNewVersion(url);
                            }
                        });
                    }
                    builder.setNegativeButton(getString(R.string.cancel), null);
                    builder.show();
                } else if (appversion == null) {
                    setUpdateState(UpdateState.CHECK_ERROR);
                    loadingDialog.dismissError(getString(R.string.check_version_error));
                } else {
                    setUpdateState(UpdateState.IS_NEW);
                    loadingDialog.dismiss(getString(R.string.check_version_is_new), null);
                }
            }
        });
        // an apk already in Downloads ends the check here, without a reply
        if (updateState == UpdateState.DOWNLOAD_SUCCESS) loadingDialog.dismiss();
    }

    private interface CheckversionListener {
        void didLoadedCheckversion(String appversion, String url);
    }
    /**
     * Both guards repeat those in checkVersion so that the background call on open obeys them too.
     * The path is recorded before the existence test so installUpdate can find a file saved by an
     * earlier run.
     */
    private void checkversion(final CheckversionListener listener) {
        if (updateState == UpdateState.DOWNLOADING) return;
        if (updateState == UpdateState.DOWNLOAD_SUCCESS) {
            installUpdate();
            return;
        }
        File targetFile = new File(getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "diary.apk");
        newVersionPath = targetFile.getAbsolutePath();
        if (targetFile.exists()) {
            setUpdateState(UpdateState.DOWNLOAD_SUCCESS);
            return;
        }
        // Network and JSON work run off the main thread, and the listener is always called on the
        // main thread through versionHandler.
        Thread workThread = new Thread(new Runnable() {
            @Override
            public void run() {
                String channel = "";
                try {
                    ApplicationInfo appInfo = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
                    // The channel stays empty when the manifest has no meta-data bundle.
                    if (appInfo.metaData != null) channel = appInfo.metaData.getString("UMENG_CHANNEL");
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }

                Request request = new Request.Builder()
                        .url(Settings.serverURL(String.format("%s/checkversion/?channel=%s", getString(R.string.api_url), channel)))
                        .build();
                // A fresh client per check, so the download interceptors added to the shared field
                // never apply here.
                OkHttpClient client = new OkHttpClient();
                String result = null;
                try {
                    Response response = client.newCall(request).execute();
                    result = response.body().string();
                } catch (UnknownHostException uhe) {
                    uhe.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                try {
                    // a failed request leaves no body; let it take the parse-error path
                    JSONObject jobj = new JSONObject(result == null ? "" : result);
                    // optString returns an empty string, not null, when a key is missing, so a
                    // reply without appversion still reaches the listener with "" rather than
                    // null.
                    final String appversion = jobj.optString("appversion");
                    final String url = jobj.optString("url");
                    versionHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.didLoadedCheckversion(appversion, url);
                        }
                    });
                } catch (JSONException e) {
                    e.printStackTrace();
                    versionHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.didLoadedCheckversion(null, null);
                        }
                    });
                }
            }
        });
        workThread.start();
    }
    /**
     * Created along with the activity on the main thread, so it is bound to the main looper and
     * every posted Runnable runs where views may be changed.
     */
    private Handler versionHandler = new Handler();

    private void checkVersionInBackground() {
        checkversion(new CheckversionListener() {
            @Override
            public void didLoadedCheckversion(String appversion, String url) {
                if (BusinessUtil.compareVersions(appversion) > 0) {
                    setUpdateState(UpdateState.NEED_UPDATE);
                } else if (appversion == null) {
                    setUpdateState(UpdateState.CHECK_ERROR);
                } else {
                    setUpdateState(UpdateState.IS_NEW);
                }
            }
        });
    }

    public void downloadNewVersion(final String url) {
        // Without mounted external storage, the URL is handed to whatever app handles ACTION_VIEW,
        // and the state does not change.
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            startActivity(intent);
            return;
        }

        setUpdateState(UpdateState.DOWNLOADING);
        // Progress is a whole percent: 512 bytes of 2048 gives 100 * 512 / 2048 = 25. Multiplying
        // before dividing keeps the value from truncating to 0 until the end.
        final ProgressListener progressListener = new ProgressListener() {
            @Override
            public void update(long bytesRead, long contentLength, boolean done) {
                // a reply without a length (chunked, -1) or an empty one shows 0%
                final int progress = contentLength > 0 ? (int) (100 * bytesRead / contentLength) : 0;
                // done is reported when the counting source reaches the end of the stream. This is
                // the only place a fresh download reaches DOWNLOAD_SUCCESS; the copy below has no
                // success branch of its own.
                if (done) {
                    versionHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            setUpdateState(UpdateState.DOWNLOAD_SUCCESS);
                        }
                    });
                } else {
                    versionHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            checkVersionLabel.setText(String.format("%s(%d%%)", getString(R.string.downloading_progress), progress));
                        }
                    });
                }
            }
        };
        // A network interceptor swaps the body for ProgressResponseBody, so every byte
        // IOUtils.copy reads from byteStream passes through the counting source.
        this.client.networkInterceptors().add(new Interceptor() {
            @Override
            public Response intercept(Chain chain) throws IOException {
                Response originalResponse = chain.proceed(chain.request());
                return originalResponse.newBuilder()
                        .body(new ProgressResponseBody(originalResponse.body(), progressListener))
                        .build();
            }
        });
        Thread downloadThread = new Thread(new Runnable() {
            @Override
            public void run() {
                File targetFile = new File(getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "diary.apk");
                newVersionPath = targetFile.getAbsolutePath();
                // Checks again on the worker thread, so a file saved since the last check skips
                // the request.
                if (targetFile.exists()) {
                    versionHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            setUpdateState(UpdateState.DOWNLOAD_SUCCESS);
                        }
                    });
                } else {
                    Request request = new Request.Builder()
                            .url(url)
                            .build();

                    // Creates the Downloads folder if needed, since FileOutputStream does not
                    // create missing parent directories.
                    if (!targetFile.getParentFile().exists()) {
                        targetFile.getParentFile().mkdirs();
                    }
                    Response response = null;
                    try {
                        response = client.newCall(request).execute();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    // A transport failure leaves response null, and a non-success status has its
                    // body closed; both cases end in DOWNLOAD_ERROR.
                    if (response != null && response.isSuccessful()) {
                        // try-with-resources closes both streams whether the copy finishes or
                        // fails.
                        try (InputStream in = response.body().byteStream(); FileOutputStream out = new FileOutputStream(targetFile)) {
                            IOUtils.copy(in, out);
                        } catch (IOException e) {
                            e.printStackTrace();
                            // a partial file would pass for a finished download at the next check
                            targetFile.delete();
                            versionHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    setUpdateState(UpdateState.DOWNLOAD_ERROR);
                                }
                            });
                        }
                    } else {
                        if (response != null) IOUtils.closeQuietly(response.body());
                        versionHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                setUpdateState(UpdateState.DOWNLOAD_ERROR);
                            }
                        });
                    }
                }
            }
        });
        downloadThread.start();
    }

    private void installUpdate() {
        // Without a recorded path, the state is set to DOWNLOAD_ERROR so that checkVersion passes
        // its guards and runs a full check, which records the path.
        if (StringUtil.isEmpty(newVersionPath)) {
            setUpdateState(UpdateState.DOWNLOAD_ERROR);
            checkVersion();
            return;
        }
        File apkfile = new File(newVersionPath);
        if (!apkfile.exists()) {
            setUpdateState(UpdateState.DOWNLOAD_ERROR);
        } else {
            Intent install = new Intent(Intent.ACTION_VIEW);
            // The file is shared as a content URI from PdfFileProvider, under an authority made of
            // the package name plus a fixed suffix. Read permission is granted to the receiving
            // app, and NEW_TASK starts it in its own task.
            install.setDataAndType(PdfFileProvider.getUriForFile(this, getPackageName() + ".mis.fileprovider", apkfile),
                    "application/vnd.android.package-archive");
            install.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(install);
        }
    }

    /**
     * Maps the stored locale to its display name; any unknown value falls back to English.
     */
    public String getLanguageString() {
        int current = Settings.getLocale();
        if (current == Settings.KEY_LANGUAGE_ZH_CN) {
            return getString(R.string.chinese);
        } else if (current == Settings.KEY_LANGUAGE_JP) {
            return getString(R.string.japanese);
        } else if (current == Settings.KEY_LANGUAGE_EN) {
            return getString(R.string.english);
        }
        return getString(R.string.english);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the back key on a screen restarted after a language change is rerouted. CLEAR_TOP
        // brings an existing MainTabActivity forward and drops the activities above it.
        if(isLanguageChanged && keyCode == KeyEvent.KEYCODE_BACK){
            // language was changed: back returns to MainTabActivity
            Intent intent = new Intent(this, MainTabActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Receives the running count of bytes read, the body length reported by the response, and
     * whether the end of the stream was reached.
     */
    interface ProgressListener {
        void update(long bytesRead, long contentLength, boolean done);
    }

    /**
     * Wraps a response body and reports reading progress to a listener; the length and media type
     * pass through unchanged.
     */
    private static class ProgressResponseBody extends ResponseBody {

        private final ResponseBody responseBody;
        private final ProgressListener progressListener;
        private BufferedSource bufferedSource;

        public ProgressResponseBody(ResponseBody responseBody, ProgressListener progressListener) {
            this.responseBody = responseBody;
            this.progressListener = progressListener;
        }

        @Override public MediaType contentType() {
            return responseBody.contentType();
        }

        @Override public long contentLength() throws IOException {
            return responseBody.contentLength();
        }

        /**
         * Builds the counting source once and returns the same buffered source on every call, so
         * all reads share one running total.
         */
        @Override public BufferedSource source() throws IOException {
            if (bufferedSource == null) {
                bufferedSource = Okio.buffer(source(responseBody.source()));
            }
            return bufferedSource;
        }

        private Source source(Source source) {
            return new ForwardingSource(source) {
                // Running total for this body; it grows by each successful read's count and never
                // resets.
                long totalBytesRead = 0L;

                @Override public long read(Buffer sink, long byteCount) throws IOException {
                    long bytesRead = super.read(sink, byteCount);
                    // read() returns the number of bytes read, or -1 if this source is exhausted.
                    totalBytesRead += bytesRead != -1 ? bytesRead : 0;
                    // done is true only on a read that returns -1, so a body abandoned partway
                    // never reports completion.
                    progressListener.update(totalBytesRead, responseBody.contentLength(), bytesRead == -1);
                    return bytesRead;
                }
            };
        }
    }
}

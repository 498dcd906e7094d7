/*
 * Keeps the diary's local entity data and photos in step with a cloud store reached through a
 * CloudConnect, using one instance built at class load. doSync posts quickSync to the datasync
 * thread. That step either pushes only the local snapshot, when the remote info.json time equals
 * the stored one, or walks the five contexts in order through requestCloudVersion, checkVersion
 * and doSyncNextContext, merging, uploading or downloading numbered version files. didSyncTextData
 * then uploads data.zip and info.json and starts fastSyncPhoto. The steps are chained callbacks
 * sharing the status flags, current context, file lists and progress fractions, and most return
 * early once syncStatus is stop.
 */
package com.dalbevex.tenyear.model.cloud;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.widget.Toast;

import com.dalbevex.tenyear.DiaryApplication;
import com.dalbevex.tenyear.R;
import com.dalbevex.tenyear.common.Settings;
import com.dalbevex.tenyear.model.asset.DiaryAsset;
import com.dalbevex.tenyear.model.google.GoogleDriveFile;
import com.dalbevex.tenyear.model.manager.PhotoDataManager;
import com.dalbevex.tenyear.model.manager.SyncPhotoManager;
import com.dalbevex.tenyear.model.rijicloud.RijiClient;
import com.dalbevex.tenyear.model.rijicloud.RijiFile;
import com.dalbevex.tenyear.util.AsyncHandler;
import com.dalbevex.tenyear.util.DateUtil;
import com.dalbevex.tenyear.util.FileUtil;
import com.dalbevex.tenyear.util.StringUtil;
import com.dalbevex.tenyear.util.ZipArchive;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang3.ArrayUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CloudManager {

    /**
     * Result of a photo comparison: changeLocalPhoto asks for the page-refresh broadcast, addlist
     * holds local photo names to upload and dellist holds names to delete remotely.
     */
    interface SyncRemotePhotoCallback {
        void handler(boolean changeLocalPhoto, List<String> addlist, List<String> dellist);
    }

    /**
     * Phases used for both syncStatus and syncPhotoStatus; getProcessPacent treats any photo
     * status other than SyncStatusStop as photo work still in progress.
     */
    public enum SyncStatusEnum {
        SyncStatusWatting,
        SyncStatusRuning,
        SyncStatusStop,
    }

    /**
     * Fractions from 0 to 1 of the photo upload and download, read by getProcessPacent to fill the
     * photo share of the progress bar.
     */
    private float uploadParsent;
    private float downloadParsent;

    /**
     * uiHandler is bound to the looper of the thread that first loads the class and is used only
     * to post toasts; the HandlerThread gives text sync and photo download messages one shared
     * queue.
     */
    private Handler uiHandler;
    private HandlerThread syncthread;

    /**
     * Created lazily by makeCloudConnect and then kept for the life of the singleton; every remote
     * read, write and delete goes through it.
     */
    public CloudConnect cloudConnect;
    /**
     * Remote folder that every path is built under, giving paths such as
     * DiaryCloudData/default/info.json or DiaryCloudData/photo/....
     */
    private String rootPath;
    /**
     * Key of the stored setting that picks the cloud backend, followed by the values it may hold.
     */
    public static String SYNC_TYPE = "SYNC_TYPE";
    public static String SYNC_TYPE_BAIDU = "baidu";
    public static String SYNC_TYPE_GOOGLE = "google";
    public static String SYNC_TYPE_RIJI = "riji";

    /**
     * Photo phase, kept apart from syncStatus so the progress bar can tell whether the photo half
     * has started.
     */
    private SyncStatusEnum syncPhotoStatus;

    /**
     * Overall phase, read by AutoSync and doSync to refuse a second run and by each chained step
     * to end early after stop().
     */
    public SyncStatusEnum syncStatus;
    /**
     * Text for the status line; photo steps set it to a label followed by a counter such as (3/8).
     */
    public String statusString;
    private Handler syncThreadHandler;

    /**
     * Entity contexts in the fixed order they are synced; a context's index here also drives the
     * text part of the progress fraction.
     */
    private CloudEntityContext[] contextList;
    /**
     * Context being synced; set to null once the walk passes the last entry, which
     * getProcessPacent reads as text sync done.
     */
    private CloudEntityContext currentContext;

    /**
     * File names such as 12.json found under the current context's remote folder, filled before
     * each incremental download so version numbers without a file can be skipped.
     */
    private List<Object> remoteDataJsonList;

    /**
     * Stored by downloadPhoto and called once, then cleared, when downloadPhotoFileList runs past
     * the end of the list.
     */
    private EmptyCallback downloadPhotoCallback;


    /**
     * Queues for the photo phase: downloadFileList and delFileList hold remote entry maps with at
     * least a fileName key, uploadFileList holds local photo names; each photo pass clears them
     * before and after use.
     */
    private List<Object> downloadFileList;
    private List<String> uploadFileList;
    private List<Object> delFileList;
    private PhotoDataManager photoDataManager;
    /**
     * Runs downloadPhotoFileList on the datasync looper, reading msg.arg1 as the index of the
     * photo to fetch next.
     */
    private Handler photoDownloadHandler;

    /**
     * Set when local data or photos changed because of remote data; the end of a photo sync or
     * stop() then sends the BROADCAST_DIARY_INFO_UPDATE broadcast.
     */
    private boolean haveDownload;

    private static CloudManager instance;

    /**
     * Returns the instance made in the static block; nothing is created lazily here.
     */
    public static CloudManager getInstance() {
        return instance;
    }

    /**
     * Opens the database through PhotoDataManager, builds the five contexts in their sync order
     * and starts the datasync thread that both handlers share.
     */
    private CloudManager(String path) {
        contextList = new CloudEntityContext[5];
        uiHandler = new Handler();
        syncthread = new HandlerThread("datasync");
        this.rootPath = path;
        downloadFileList = new ArrayList<>();
        uploadFileList = new ArrayList<>();
        delFileList = new ArrayList<>();
        this.statusString = "";
        this.syncStatus = SyncStatusEnum.SyncStatusStop;

        photoDataManager = new PhotoDataManager(DiaryApplication.getDbHelper().getWritableDatabase());

        this.contextList[0] = new DiaryCloudContext();
        this.contextList[1] = new MemorialCloudContext();
        this.contextList[2] = new TagCloudContext();
        this.contextList[3] = new MemoCloudContext();
        this.contextList[4] = new MonthPlanCloudContext();

        // start must come before getLooper; on a thread that has not started getLooper gives null
        // and the Handler constructors below would throw.
        syncthread.start();
        syncThreadHandler = new Handler(syncthread.getLooper());

        // Each message downloads one photo and the next index is sent as a new message, so a long
        // list runs as a queue of short steps on the sync thread.
        photoDownloadHandler = new Handler(syncthread.getLooper()){
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                downloadPhotoFileList(msg.arg1);
            }
        };
    }

    static {
        // Made at class load; the new Handler() inside the constructor needs the loading thread to
        // have a Looper.
        instance = new CloudManager("DiaryCloudData");
    }

    /**
     * Entry point for an automatic sync. Nothing happens when no sync type is set, a Baidu setting
     * only shows a notice dialog, and a sync starts only when the connect exists, reports itself
     * authorized and no sync is running.
     */
    public static void AutoSync(Activity activity) {
        if (StringUtil.isEmpty(Settings.getStringValue(SYNC_TYPE)))
        {
            return;
        }

        if (SYNC_TYPE_BAIDU.equals(Settings.getStringValue(SYNC_TYPE))) {

            // The Baidu type is no longer synced; the dialog tells the user so and the method ends
            // without touching the connect.
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle("百度云同步");
            builder.setNegativeButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            builder.setMessage("当前版本已经不再支持百度云同步，如有需要，请在设定中联系作者。");
            builder.show();
            return;
        }
        getInstance().makeCloudConnect(activity);
        // Without an authorized connect nothing starts, but the connect object made above is kept
        // for the next call.
        if (getInstance().cloudConnect == null || getInstance().cloudConnect.isAuthorized() == false) {
            return;
        }

        if (getInstance().syncStatus == SyncStatusEnum.SyncStatusStop) {
            getInstance().doSync();
        }
    }

    /**
     * Builds a connect only while cloudConnect is null, so a later change of SYNC_TYPE keeps the
     * first connect. An unknown type leaves it null, which AutoSync treats as not ready.
     */
    public void makeCloudConnect(Activity activity) {
        if (cloudConnect == null && SYNC_TYPE_GOOGLE.equals(Settings.getStringValue(SYNC_TYPE))) {
            cloudConnect = new GoogleCloudConnect(activity);
        } else if (cloudConnect == null && SYNC_TYPE_RIJI.equals(Settings.getStringValue(SYNC_TYPE))) {
            cloudConnect = new RijiCloudConnect(activity);
        }
    }

    /**
     * Progress from 0 to 1. Text sync fills up to 95% in steps of one fifth per context, and while
     * photos run, text and photos each count for half. Example: five contexts, the third (index 2)
     * half done gives 2/5 + 0.2*0.5 = 0.5, times 0.95 is 0.475. With photos running that becomes
     * 0.2375 plus a quarter of each photo fraction.
     */
    public float getProcessPacent() {
        // A local copy, since the sync thread sets currentContext to null after the last context.
        CloudEntityContext currentContext = this.currentContext;
        // No current context means text sync is over, so only the photo fractions move the bar,
        // from 0.5 up to 1.
        if (currentContext == null) {
            if (syncPhotoStatus != SyncStatusEnum.SyncStatusStop) {
                return 0.5f + 0.25f * downloadParsent + 0.25f * uploadParsent;
            } else {
                return 1;
            }
        } else {
            // stop() does not clear currentContext, so a stopped sync that still has a context
            // reads as 0 here.
            if (syncStatus == SyncStatusEnum.SyncStatusStop) {
                return 0;
            }
            int length = this.contextList.length;
            int index = ArrayUtils.indexOf(this.contextList, currentContext);
            if (syncPhotoStatus != SyncStatusEnum.SyncStatusStop) {
                float result = ((float) index / length) + (1.0f / length) * currentContext.getProcessPasent();
                result = 0.95f * result;
                result = 0.5f * result + 0.25f * this.uploadParsent + 0.25f * this.downloadParsent;
                return result;
            } else {
                float result = ((float) index / length) + (1.0f / length) * currentContext.getProcessPasent();
                return 0.95f * result;
            }
        }
    }

    /**
     * Counters and lists are reset here. The status is set to running at once, so a second call
     * before quickSync runs on the sync thread does not queue another sync.
     */
    public synchronized void doSync() {
        if (this.syncStatus != SyncStatusEnum.SyncStatusStop) {
            return;
        }
        this.syncStatus = SyncStatusEnum.SyncStatusRuning;
        this.statusString = DiaryApplication.getContext().getString(R.string.sync_status_running);
        haveDownload = false;
        this.uploadParsent = 0;
        this.uploadFileList.clear();
        this.downloadParsent = 0;
        this.downloadFileList.clear();
        this.statusString = DiaryApplication.getContext().getString(R.string.sync_status_running);

        // quickSync runs later on the datasync thread; doSync itself returns at once.
        syncThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                quickSync();
            }
        });
    }

    /**
     * Full per-context walk. It starts at the first context, resets that context and the connect,
     * and then requestCloudVersion begins the chain that ends in didSyncTextData.
     */
    private void startSync() {
        this.syncStatus = SyncStatusEnum.SyncStatusRuning;
        this.syncPhotoStatus = SyncStatusEnum.SyncStatusWatting;
        currentContext = this.contextList[0];
        currentContext.reset();
        cloudConnect.resetConnect(new CloudConnect.FinishCallback() {
            @Override
            public void finish() {
                //开始检查版本
                requestCloudVersion();
            }
        });
    }

    /**
     * Chooses between the short path and the full walk by reading default/info.json and comparing
     * its time with KEY_LAST_SYNC_TIME. Equal times mean info.json still holds the time this
     * device last stored in updateLastUpdateTime, so only the local upload runs. Every other case,
     * including no file, an empty time or bad JSON, goes through startSync.
     */
    private void quickSync() {
        this.syncStatus = SyncStatusEnum.SyncStatusRuning;
        this.syncPhotoStatus = SyncStatusEnum.SyncStatusWatting;
        cloudConnect.preProcessWithHandle(new CloudConnect.FinishCallback() {
            @Override
            public void finish() {
                fetchLastUpdateTime(new StringCallback() {
                    @Override
                    public void handler(String data) {
                        if (data != null && data.length() > 0) {
                            try {
                                JSONObject json = new JSONObject(data);
                                final String time = json.optString("time");
                                if (time != null && time.length() > 0) {
                                    final JSONObject version = json.optJSONObject("version");
                                    double last = getLastSyncTime();
                                    // The stored value is parsed as a long and the remote one as a
                                    // double, so they compare equal only when both hold the same
                                    // whole number, as updateLastUpdateTime writes them.
                                    if (last == Double.valueOf(time).doubleValue()) {
                                        didSyncTextData();
                                    } else {
                                        // When the times differ, the remote data.zip is unpacked
                                        // first and its arrays and version object are given to the
                                        // connect. The full walk then runs whether or not that
                                        // download worked.
                                        downloadRemoteData(new StringCallback() {
                                            @Override
                                            public void handler(String path) {
                                                if (path != null) {
                                                    cloudConnect.pushVersion(version);
                                                    loadRemoteData(path);
                                                }
                                                startSync();
                                            }
                                        });
                                    }
                                } else {
                                    startSync();
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                                startSync();
                            }
                        } else {
                            startSync();
                        }
                    }
                });
            }
        });
    }

    /**
     * Reads the text of default/info.json; once the sync is stopped it returns without ever
     * calling back.
     */
    private void fetchLastUpdateTime(final StringCallback callback) {
        if (syncStatus == SyncStatusEnum.SyncStatusStop) {
            return;
        }
        String filePath = String.format("%s/default/info.json", rootPath);
        cloudConnect.getFileContent(filePath, new CloudConnect.StringCallback() {
            @Override
            public void handler(String data) {
                callback.handler(data);
            }
        });
    }

    /**
     * Last sync time kept in settings, 0 when never synced; it is parsed as a long, so the stored
     * string must be a whole number.
     */
    private double getLastSyncTime() {
        String string = Settings.getStringValue("KEY_LAST_SYNC_TIME");
        if (string == null || string.length() == 0) {
            return 0;
        } else {
            return Long.valueOf(string);
        }
    }

    /**
     * Snapshots every context's whole data into one JSON file per entity, zips them to data.zip in
     * the temp dir, and replaces the remote default/data.zip by a delete and then an upload. The
     * callback gets null after the upload, or a non-null error text if zipping throws.
     * didSyncTextData ignores the argument and carries on in both cases.
     */
    private void uploadLocalData(final StringCallback callback) {

        final String dataTemp = Settings.getDiaryDataTempDir();
        final String dataZip = dataTemp + "/data.zip";
        File dataZipFile = new File(dataZip);
        if (dataZipFile.exists()) {
            dataZipFile.delete();
        }

        String[] jsonfiles = new String[this.contextList.length];
        int index = 0;
        for (CloudEntityContext context : this.contextList) {
            int local = LocalDataManager.GetLocalVersion(context);
            // GetData with the local version and 0 asks for the full range up to the current
            // version. A null result is written as an empty file, so every entity still has a file
            // in the zip.
            String data = LocalDataManager.GetData(context, local, 0);
            String filePath = dataTemp + "/" + context.getEntityName() + ".json";
            File file = new File(filePath);
            if (file.exists()) {
                file.delete();
            }
            if (data == null) {
                data = "";
            }
            FileUtil.writeToFile(data, file);

            jsonfiles[index++] = filePath;
        }
        try {
            ZipArchive.zip(jsonfiles, dataZip);
            final String remotePath = String.format("%s/default/data.zip", rootPath);
            // The remote copy is deleted before the upload, and the upload runs whatever the
            // delete reports.
            this.cloudConnect.deleteFile(remotePath, new CloudConnect.StringCallback() {
                @Override
                public void handler(String data) {
                    cloudConnect.uploadFile(remotePath, new File(dataZip), new CloudConnect.StringCallback() {
                        @Override
                        public void handler(String data) {
                            callback.handler(null);
                        }
                    });
                }
            });
        } catch (IOException e) {
            e.printStackTrace();
            callback.handler("出错");
        }
    }

    /**
     * Marks the current state as synced. It stores a new KEY_LAST_SYNC_TIME, records each
     * context's local version as its last update version, and uploads info.json as {"time": ...,
     * "version": {entity: version}}, the file quickSync compares next time. The local value is set
     * before the upload, so if the upload fails the two times differ and the next run takes the
     * full walk.
     */
    private void updateLastUpdateTime(final EmptyCallback callback) {
        long timestamp = DateUtil.timestampFromDate(new Date());
        final String string = String.valueOf(timestamp);
        Settings.setStringValue("KEY_LAST_SYNC_TIME", string);
        JSONObject info = new JSONObject();
        for (CloudEntityContext context : this.contextList) {
            String key = context.getEntityName();
            int version = LocalDataManager.GetLocalVersion(context);
            try {
                // Versions go into the JSON as strings, and each context's last update version is
                // set in the same loop that builds the object.
                info.put(key, String.valueOf(version));
                LocalDataManager.UpdateLastUpdateVersion(context, version);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        JSONObject content = new JSONObject();
        try {
            content.put("time", string);
            content.put("version", info);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String filePath = String.format("%s/default/info.json", rootPath);
        cloudConnect.uploadFile(filePath, content.toString(), new CloudConnect.StringCallback() {
            @Override
            public void handler(String data) {
                callback.handler();
            }
        });

    }

    /**
     * Photo phase after text sync. remotePhotoCount is the expected remote count; -1, as passed by
     * didSyncTextData, turns off the count check below. The Riji path compares listings and then
     * uploads and deletes, while other connects go through doSyncPhotos. Both paths end by setting
     * both statuses to stop and clearing the connect's data.
     */
    public void fastSyncPhoto(final int remotePhotoCount) {

        this.syncStatus = SyncStatusEnum.SyncStatusRuning;
        this.syncPhotoStatus = SyncStatusEnum.SyncStatusRuning;
        this.downloadParsent = 0;
        this.uploadParsent = 0;
        if (cloudConnect instanceof RijiCloudConnect) {

            this.statusString = DiaryApplication.getContext().getString(R.string.sync_status_sync_photo);
            fastSyncRemotePhotoWithHandler(new SyncRemotePhotoCallback() {
                @Override
                public void handler(boolean changeLocalPhoto, final List<String> addlist, List<String> dellist) {
                    downloadParsent = 1;
                    syncPhotosByLocalAddList(addlist, dellist, new StringCallback() {
                        @Override
                        public void handler(String photoId) {
                            int localPhotoCount = photoDataManager.getAssetCount();
                            // Expected local count after this pass. Example: remote 40, two
                            // uploads and one delete give 41, and a local asset count other than
                            // 41 is treated as a conflict.
                            int count = remotePhotoCount + (addlist != null ? addlist.size() : 0) - ((dellist != null ? dellist.size() : 0));
                            // A non-null photoId means the upload and delete pass ran and wrote a
                            // new remote timestamp. On a count mismatch the identifier is saved as
                            // "-1" instead, which never equals a timestamp string this code writes
                            // to photo_lastupdate.json, so the next sync redoes the full listing.
                            if (photoId != null) {
                                SyncPhotoManager manager = SyncPhotoManager.getInstance();
                                if (remotePhotoCount >= 0 && localPhotoCount != count) {
                                    //强制跟远端保持一致
                                    manager.resetForNewId("-1");
                                    ((RijiCloudConnect)(cloudConnect)).getClient().eventLog(String.format(Locale.getDefault(),"photo conflict, local:%d remote:%d",localPhotoCount,remotePhotoCount));

                                } else {
                                    manager.resetForNewId(photoId);
                                }
                                manager.save();
                            } else {
                                // Nothing was sent. With a count of at least 0, a mismatch still
                                // resets the identifier; with -1 and empty lists the count is -1,
                                // so this branch does nothing.
                                if (count >= 0 && localPhotoCount != count) {
                                    SyncPhotoManager manager = SyncPhotoManager.getInstance();
                                    //强制跟远端保持一致
                                    manager.resetForNewId("-1");
                                    ((RijiCloudConnect)(cloudConnect)).getClient().eventLog(String.format(Locale.getDefault(),"photo conflict, local:%d remote:%d",localPhotoCount,remotePhotoCount));
                                    manager.save();
                                }
                            }
                            uploadParsent = 1;
                            syncStatus = SyncStatusEnum.SyncStatusStop;
                            syncPhotoStatus = SyncStatusEnum.SyncStatusStop;
                            cloudConnect.clearData();
                            statusString = "";
                            // KEY_LAST_SYNC holds a formatted local date of the finish and is
                            // separate from the timestamps compared elsewhere.
                            Settings.setStringValue("KEY_LAST_SYNC", DateUtil.formatLocalDate(new Date()));

                            if (changeLocalPhoto){
                                //去更新页面
                                DiaryApplication.getLocalBroadcastManager().sendBroadcast(new Intent("BROADCAST_DIARY_INFO_UPDATE"));
                            }
                        }
                    });
                }
            });
        } else {
            // Non-Riji path: the callback ends the sync and posts a toast. A non-null message
            // supplies the toast text under the "message" key, otherwise a finished text is shown;
            // every call to this callback in the file passes null.
            doSyncPhotos(new Handler.Callback() {
                @Override
                public boolean handleMessage(Message msg) {
                    syncStatus = SyncStatusEnum.SyncStatusStop;
                    syncPhotoStatus = SyncStatusEnum.SyncStatusStop;
                    cloudConnect.clearData();
                    if (haveDownload) {
                        //去更新页面
                        DiaryApplication.getLocalBroadcastManager().sendBroadcast(new Intent("BROADCAST_DIARY_INFO_UPDATE"));
                    }

                    if (msg != null) {
                        final String toast = msg.getData().getString("message");
                        uiHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(DiaryApplication.getContext(), toast, Toast.LENGTH_SHORT).show();
                            }
                        });
                    } else {
                        uiHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(DiaryApplication.getContext(), DiaryApplication.getContext().getString(R.string.sync_status_finished), Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                    // The return value follows the Handler.Callback signature; none of the callers
                    // here read it.
                    return false;
                }
            });
        }
    }

    /**
     * Final text step: the snapshot upload, then info.json, then photos with the count check
     * turned off.
     */
    private void didSyncTextData() {
        uploadLocalData(new StringCallback(){
            @Override
            public void handler(String data) {
                updateLastUpdateTime(new EmptyCallback() {
                    @Override
                    public void handler() {
                        //去同步图片
                        fastSyncPhoto(-1);
                    }
                });
            }
        });
    }

    /**
     * Empties a flat temp folder, or creates it when missing. Only direct children are deleted, so
     * a non-empty subfolder would stay.
     */
    private void clearTempDir(String tempDir) {
        File dir = new File(tempDir);
        if (dir.exists()) {
            File[] files = dir.listFiles();
            if (files != null && files.length > 0) {
                for (File f : files) {
                    f.delete();
                }
            }
        } else {
            dir.mkdirs();
        }
    }

    /**
     * Fetches default/data.zip and unpacks it into synctemp under the temp dir, which is cleared
     * first so stale entity files are not picked up. The callback gets that folder, or null when
     * there is no file or unzipping fails.
     */
    private void downloadRemoteData(final StringCallback callback) {
        String remotePath = String.format("%s/default/data.zip", this.rootPath);
        cloudConnect.getFileData(remotePath, new CloudConnect.FileCallback() {
            @Override
            public void handler(File data) {
                if (data == null) {
                    callback.handler(null);
                } else {
                    try {
                        final String dataTemp = Settings.getDiaryDataTempDir()+"/synctemp";
                        clearTempDir(dataTemp);
                        ZipArchive.unzip(data.getAbsolutePath(), dataTemp);
                        callback.handler(dataTemp);
                    } catch (IOException e) {
                        callback.handler(null);
                    }
                }
            }
        });
    }

    /**
     * Each entity.json in the unpacked folder that holds a JSON array is handed to the connect
     * under the entity name. Every file found is deleted afterwards, parsed or not, and entities
     * without a file are skipped.
     */
    private void loadRemoteData(String path) {
        for (CloudEntityContext context : this.contextList) {
            String filePath = path.concat(String.format("/%s.json",context.getEntityName()));
            File file = new File(filePath);
            if (file.exists()) {
                String content = FileUtil.getFileContent(file);
                if (!StringUtil.isEmpty(content)) {
                    try {
                        JSONArray json = new JSONArray(content);
                        cloudConnect.pushRemoteData(json, context.getEntityName());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                file.delete();
            }
        }

    }

    /**
     * Flags are set first, so pending steps that check the status return early. Lists are cleared
     * only once resetConnect finishes. Without a connect (no sync type chosen) only the flags are
     * set.
     */
    public void stop() {
        this.syncStatus = SyncStatusEnum.SyncStatusStop;
        this.syncPhotoStatus = SyncStatusEnum.SyncStatusStop;
        if (cloudConnect == null) {
            return;
        }
        cloudConnect.resetConnect(new CloudConnect.FinishCallback() {
            @Override
            public void finish() {
                uploadFileList.clear();
                downloadFileList.clear();
                delFileList.clear();
                if (haveDownload) {
                    //去更新页面
                    DiaryApplication.getLocalBroadcastManager().sendBroadcast(new Intent("BROADCAST_DIARY_INFO_UPDATE"));
                }
            }
        });
    }

    /**
     * Moves to the next context in contextList order, or after the last one sets currentContext to
     * null and starts the snapshot upload. If currentContext is already null, indexOf gives -1 and
     * the walk begins again at the first entry.
     */
    private void doSyncNextContext() {
        int index = ArrayUtils.indexOf(this.contextList, this.currentContext);
        if (index + 1 < this.contextList.length) {
            this.currentContext = this.contextList[index + 1];
            requestCloudVersion();
        } else {
            this.currentContext = null;
            didSyncTextData();
        }
    }

    /**
     * Reads entity/version.json; an empty or missing text counts as version 0, meaning the cloud
     * holds nothing for this entity.
     */
    private void requestCloudVersion() {
        if (syncStatus == SyncStatusEnum.SyncStatusStop) {
            return;
        }
        String path = String.format("%s/%s/version.json", this.rootPath, this.currentContext.getEntityName());
        cloudConnect.getFileContent(path, new CloudConnect.StringCallback() {
            @Override
            public void handler(String data) {
                int version = 0;
                if (!StringUtil.isEmpty(data)) {
                    version = Integer.valueOf(data);
                }
                checkVersion(version);
            }
        });
    }

    /**
     * Picks the action from the local version, the last update version that the upload and
     * download steps record, and the cloud version. Examples: local 12, last 10, cloud 10 uploads
     * 11 and 12; local 12, last 10, cloud 15 merges; local 8, last 10, cloud 12 downloads 9 to 12;
     * nothing new and equal versions go on to the next context.
     */
    private void checkVersion(final int cloudVersion) {

        if (syncStatus == SyncStatusEnum.SyncStatusStop) {
            return;
        }

        LocalDataManager.ResetLocalVersion(this.currentContext);

        int localVersion = getLocalVersion();
        int lastUpdateVersion = getLastUpdateVersion();

        currentContext.setLocalVersion(localVersion);
        currentContext.setCloudVersion(cloudVersion);
        currentContext.setLastUpdateVersion(lastUpdateVersion);

        //没有lastupdateversion，但本地有数据
        if (lastUpdateVersion == 0 && localVersion > 0) {
            if (cloudVersion > 0) {
                //需要合并
                currentContext.setSyncType(CloudEntityContext.SyncType.SyncTypeMerge);
                doMerge(lastUpdateVersion, cloudVersion);
            } else if (cloudVersion == 0) {
                //直接上传
                currentContext.setSyncType(CloudEntityContext.SyncType.SyncTypeUpload);
                doUpload(lastUpdateVersion);
            }
        }
        //本地没有数据
        else if (lastUpdateVersion == 0 && localVersion == 0) {
            if (cloudVersion > 0) {
                //本地没有，云端存在，全量下载
                currentContext.setSyncType(CloudEntityContext.SyncType.SyncTypeDownload);
                doDownload(localVersion, cloudVersion);
            } else {
                //本地没有，云端没有，同步下一个
                doSyncNextContext();
            }
        }
        //这种是正常情况
        else {
            // Nothing new locally, so follow the cloud. A cloud behind local (cloud < local <=
            // last) gets the local range above the cloud version uploaded again.
            if (localVersion <= lastUpdateVersion) {
                if (localVersion == cloudVersion) {
                    //本地和云端一致
                    doSyncNextContext();
                } else if (localVersion < cloudVersion) {
                    currentContext.setSyncType(CloudEntityContext.SyncType.SyncTypeDownload);
                    doDownload(localVersion, cloudVersion);
                }
                else {
                    //cloud_version < local_version <= last_update_version
                    //直接上传
                    currentContext.setSyncType(CloudEntityContext.SyncType.SyncTypeUpload);
                    doUpload(cloudVersion);
                }
            } else if (localVersion > lastUpdateVersion) {
                //本地有新数据
                if (lastUpdateVersion == cloudVersion) {
                    //直接上传
                    currentContext.setSyncType(CloudEntityContext.SyncType.SyncTypeUpload);
                    doUpload(lastUpdateVersion);
                } else if (lastUpdateVersion < cloudVersion) {
                    //需要合并
                    currentContext.setSyncType(CloudEntityContext.SyncType.SyncTypeMerge);
                    doMerge(lastUpdateVersion, cloudVersion);
                } else {
                    //直接上传
                    currentContext.setSyncType(CloudEntityContext.SyncType.SyncTypeUpload);
                    doUpload(cloudVersion);
                }
            } else {
                if (localVersion < cloudVersion) {
                    currentContext.setSyncType(CloudEntityContext.SyncType.SyncTypeDownload);
                    doDownload(localVersion, cloudVersion);
                } else {
                    //同步下一个
                    doSyncNextContext();
                }
            }
        }
    }

    private int getLocalVersion() {
        return LocalDataManager.GetLocalVersion(this.currentContext);
    }

    private int getLastUpdateVersion() {
        return LocalDataManager.GetLastVersion(this.currentContext);
    }

    /**
     * Merge for a context changed on both sides. ShiftData moves local entries and returns the new
     * local version, and the cloud versions lastUpdate+1 to cloudVersion are then downloaded.
     * Finally doUpload(cloudVersion) sends everything above cloudVersion. Example: last 10, cloud
     * 15 downloads 11 to 15, then uploads from 16 up to the shifted local version.
     */
    private void doMerge(final int lastUpdateVersion, final int cloudVersion) {
        if (syncStatus == SyncStatusEnum.SyncStatusStop) {
            return;
        }

        //把本地的数据都加一个偏移量，为了不和云端数据版本冲突
        final int localVersion = LocalDataManager.ShiftData(currentContext, cloudVersion, lastUpdateVersion);
        //更新一下本地version的基数，加上偏移量
        LocalDataManager.UpdateLocalVersion(this.currentContext, localVersion);

        this.currentContext.setLocalVersion(localVersion);
        String remotePath = String.format("%s/%s", this.rootPath, this.currentContext.getEntityName());
        // The remote folder is listed first so the download can tell which version numbers exist
        // as files.
        this.cloudConnect.getAllData(remotePath, new CloudConnect.ListCallback() {
            @Override
            public void handler(List<Object> data) {
                if (remoteDataJsonList == null) {
                    remoteDataJsonList = new ArrayList<>();
                } else {
                    remoteDataJsonList.clear();
                }
                // Each entry is a map; only its fileName, such as 11.json, is kept.
                for (Map map : (List<Map>) (List) data) {
                    remoteDataJsonList.add(map.get("fileName"));
                }
                // When the connect says it holds this entity's data locally, the blocking download
                // runs and the upload follows at once. Otherwise the upload waits for the
                // asynchronous download's callback.
                if (cloudConnect.isSyncLocalData(currentContext.getEntityName())) {
                    downloadBySyncLocal(lastUpdateVersion, cloudVersion);
                    doUpload(cloudVersion);
                } else {
                    downloadData(lastUpdateVersion, cloudVersion, new EmptyCallback() {
                        @Override
                        public void handler() {
                            doUpload(cloudVersion);
                        }
                    });
                }
            }
        });
    }

    /**
     * Synchronous form of downloadData: every version from last+1 to remoteVersion that appears in
     * remoteDataJsonList is fetched with a blocking call. Example: last 10, remote 13 fetches 11,
     * 12 and 13, and stores 13 as the last update version.
     */
    private void downloadBySyncLocal(int lastUpdateVersion, int remoteVersion) {
        if (syncStatus == SyncStatusEnum.SyncStatusStop) {
            return;
        }

        int startOffset = lastUpdateVersion + 1;
        int offsetIndex = lastUpdateVersion;
        // Progress starts at the last update version and rises by one for each version number
        // passed.
        this.currentContext.calcProcessPasent(offsetIndex, 0);
        while (startOffset <= remoteVersion) {
            String fileName = String.format("%s.json", startOffset);
            // Numbers with no file, such as those folded into a later file by doUpload, are
            // skipped without a request.
            if (remoteDataJsonList.contains(fileName)) {
                String path = getCloudFilePath(startOffset);
                String data = cloudConnect.syncGetFileContent(path);
                // A null read is skipped, but the last update version still ends at remoteVersion.
                if (data != null) {
                    LocalDataManager.Insert(data, this.currentContext, startOffset);
                }
            }
            offsetIndex++;
            this.currentContext.calcProcessPasent(offsetIndex, 0);
            startOffset++;
        }
        LocalDataManager.UpdateLastUpdateVersion(this.currentContext, remoteVersion);
    }

    //upload偏移量从lastupdateversion开始
    private void doUpload(final int lastUpdateVersion) {
        if (syncStatus == SyncStatusEnum.SyncStatusStop) {
            return;
        }
        // Uploads versions above lastUpdateVersion in batches of at most 50, one file per batch
        // named by its top version, and calls itself with that top until nothing is left. It then
        // writes version.json, records the last update version and rebuilds the full zip before
        // the next context. Example: last 10, local 120 sends 11 to 60 as 60.json and 61 to 110 as
        // 110.json. The final batch is 111 to 120, and the call for 120, finding nothing left,
        // writes version.json.
        this.currentContext.calcProcessPasent(0, lastUpdateVersion);
        int version = this.currentContext.getLocalVersion();
        final boolean isLastUpdate;
        //本地版本超出最后同步的版本50以上时，分批上传
        if ((version - lastUpdateVersion) > 50) {
            // Example: last 10, local 75 caps this batch at 60, and the rest goes in the next
            // call.
            version = lastUpdateVersion + 50;
            isLastUpdate = false;
        } else {
            isLastUpdate = true;
        }
        final int uploadVersion = version;

        // Asks for versions lastUpdateVersion+1 to uploadVersion; a null answer is handled below
        // as an empty range.
        final String data = LocalDataManager.GetData(this.currentContext, uploadVersion, lastUpdateVersion + 1);
        if (data != null) {
            if (isLastUpdate) {

                // On the final batch, the file at the lastUpdateVersion path is read so that a
                // small file can take in the new entries.
                this.cloudConnect.getFileContent(this.getCloudFilePath(lastUpdateVersion), new CloudConnect.StringCallback() {
                    @Override
                    public void handler(String data_last) {
                        if (data_last != null && data_last.length() > 0) {
                            JSONArray json = null;
                            try {
                                json = new JSONArray(data_last);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            // A previous file that is not a JSON array is kept, and the batch goes
                            // up as a file of its own.
                            if (json != null && json.length() < 50) {
                                JSONArray list = null;
                                try {
                                    list = new JSONArray(data);
                                } catch (JSONException e) {
                                    // A batch that does not parse as a JSON array is not sent, and
                                    // the loop continues past it.
                                    doUpload(uploadVersion);
                                    return;
                                }
                                for (int i = 0; i < list.length(); i++) {
                                    json.put(list.opt(i));
                                }
                                //上传合并后的数据，再删除老版本数据文件
                                final String content = json.toString();
                                // Example: 10.json with 3 entries and a batch of 11 and 12 become
                                // 12.json with 5 entries, and 10.json is deleted. Later downloads
                                // find no 10.json and skip that number.
                                cloudConnect.uploadFile(getCloudFilePath(uploadVersion), content, new CloudConnect.StringCallback() {
                                    @Override
                                    public void handler(String data) {
                                        cloudConnect.deleteFile(getCloudFilePath(lastUpdateVersion), new CloudConnect.StringCallback() {
                                            @Override
                                            public void handler(String data) {
                                                doUpload(uploadVersion);
                                            }
                                        });
                                    }
                                });
                            } else {
                                cloudConnect.uploadFile(getCloudFilePath(uploadVersion), data, new CloudConnect.StringCallback() {
                                    @Override
                                    public void handler(String data) {
                                        doUpload(uploadVersion);
                                    }
                                });
                            }
                        } else {

                            cloudConnect.uploadFile(getCloudFilePath(uploadVersion), data, new CloudConnect.StringCallback() {
                                @Override
                                public void handler(String data) {
                                    doUpload(uploadVersion);
                                }
                            });
                        }
                    }
                });

            } else {
                cloudConnect.uploadFile(getCloudFilePath(uploadVersion), data, new CloudConnect.StringCallback() {
                    @Override
                    public void handler(String data) {
                        doUpload(uploadVersion);
                    }
                });
            }
        } else {
            // Nothing in this range: if the local version is still higher the loop moves on from
            // uploadVersion, otherwise the context is done.
            if (uploadVersion < currentContext.getLocalVersion()) {
                doUpload(uploadVersion);
            } else {
                String filePath = String.format("%s/%s/version.json", rootPath, currentContext.getEntityName());
                // version.json and the last update version both take lastUpdateVersion, which
                // after a chain of batches is the top of the last batch sent.
                cloudConnect.uploadFile(filePath, String.valueOf(lastUpdateVersion), new CloudConnect.StringCallback() {
                    @Override
                    public void handler(String data) {
                        LocalDataManager.UpdateLastUpdateVersion(currentContext,lastUpdateVersion);
                        //上传全量数据包
                        uploadAllVersion(new EmptyCallback() {
                            @Override
                            public void handler() {
                                doSyncNextContext();
                            }
                        });
                    }
                });
            }
        }
    }

    /**
     * Downloads cloud versions above localVersion, after setting the local version number to
     * cloudVersion. A context with local version 0 first tries the entity's full zip and falls
     * back to the version-by-version download if that gives nothing. Both incremental paths end by
     * rebuilding the remote full zip from the local data, then move to the next context.
     */
    private void doDownload(final int localVersion, final int cloudVersion) {
        if (syncStatus == SyncStatusEnum.SyncStatusStop) {
            return;
        }

        LocalDataManager.UpdateLocalVersion(this.currentContext, cloudVersion);

        if (localVersion == 0 && cloudVersion > 0) {
            downloadAllVersion(new BoolCallback() {
                @Override
                public void handler(boolean data) {
                    if (data) {
                        haveDownload = true;
                        // The zip holds everything up to the cloud version, so the last update
                        // version jumps straight there.
                        LocalDataManager.UpdateLastUpdateVersion(currentContext, cloudVersion);
                        doSyncNextContext();
                    } else {
                        String remotePath = String.format("%s/%s", rootPath, currentContext.getEntityName());
                        cloudConnect.getAllData(remotePath, new CloudConnect.ListCallback() {
                            @Override
                            public void handler(List<Object> data) {
                                if (remoteDataJsonList == null) {
                                    remoteDataJsonList = new ArrayList<Object>();
                                } else {
                                    remoteDataJsonList.clear();
                                }
                                for (Map map : (List<Map>) (List) data) {
                                    remoteDataJsonList.add(map.get("fileName"));
                                }
                                if (cloudConnect.isSyncLocalData(currentContext.getEntityName())) {
                                    downloadBySyncLocal(localVersion, cloudVersion);
                                    haveDownload = true;
                                    // Emptied once the download is done, since the list describes
                                    // this context only.
                                    remoteDataJsonList.clear();
                                    uploadAllVersion(new EmptyCallback() {
                                        @Override
                                        public void handler() {
                                            doSyncNextContext();
                                        }
                                    });
                                } else {
                                    downloadData(localVersion, cloudVersion, new EmptyCallback() {
                                        @Override
                                        public void handler() {
                                            haveDownload = true;
                                            remoteDataJsonList.clear();
                                            uploadAllVersion(new EmptyCallback() {
                                                @Override
                                                public void handler() {
                                                    doSyncNextContext();
                                                }
                                            });
                                        }
                                    });
                                }
                            }
                        });
                    }
                }
            });
        } else {
            String remotePath = String.format("%s/%s", this.rootPath, this.currentContext.getEntityName());
            this.cloudConnect.getAllData(remotePath, new CloudConnect.ListCallback() {
                @Override
                public void handler(List<Object> data) {
                    if (remoteDataJsonList == null) {
                        remoteDataJsonList = new ArrayList<Object>();
                    } else {
                        remoteDataJsonList.clear();
                    }
                    for (Map map : (List<Map>) (List) data) {
                        remoteDataJsonList.add(map.get("fileName"));
                    }
                    if (cloudConnect.isSyncLocalData(currentContext.getEntityName())) {
                        downloadBySyncLocal(localVersion, cloudVersion);
                        haveDownload = true;
                        remoteDataJsonList.clear();
                        uploadAllVersion(new EmptyCallback() {
                            @Override
                            public void handler() {
                                doSyncNextContext();
                            }
                        });
                    } else {
                        downloadData(localVersion, cloudVersion, new EmptyCallback() {
                            @Override
                            public void handler() {
                                haveDownload = true;
                                remoteDataJsonList.clear();
                                uploadAllVersion(new EmptyCallback() {
                                    @Override
                                    public void handler() {
                                        doSyncNextContext();
                                    }
                                });
                            }
                        });
                    }
                }
            });
        }

    }


    /**
     * Non-Riji photo sync. It reads photo/photo_lastupdate.json, and when that equals the
     * identifier SyncPhotoManager saved and no deletions are pending, it only uploads the locally
     * added photos. A changed or missing remote value, or pending deletions, leads to the full
     * remote comparison.
     */
    private void doSyncPhotos(final Handler.Callback callback) {
        if (this.syncStatus == SyncStatusEnum.SyncStatusStop) {
            return;
        }
        this.syncStatus = SyncStatusEnum.SyncStatusRuning;
        this.statusString = DiaryApplication.getContext().getString(R.string.sync_status_sync_photo);
        String remotePath = String.format("%s/photo/photo_lastupdate.json", this.rootPath);
        this.cloudConnect.getFileContent(remotePath, new CloudConnect.StringCallback() {
            @Override
            public void handler(String data) {
                SyncPhotoManager manager = SyncPhotoManager.getInstance();
                if (data != null && data.equals(manager.getIdentifier())) {
                    if (!manager.haveDel()) {
                        //如果远端数据跟本地一致，直接进行本地图片同步
                        syncPhotosByLocalList(manager.getAddlist(), callback);
                    } else {
                        syncPhotosByRemoteUpdate(data, callback);
                    }
                } else {
                    //远端数据发生变化
                    syncPhotosByRemoteUpdate(data, callback);
                }
            }
        });
    }


    /**
     * Upload-only pass. It queues addlist and uploads it, then writes a new timestamp to
     * KEY_LAST_SYNC_PHOTO and photo_lastupdate.json and saves it as the manager's identifier, so
     * the next run sees the two match. The download side counts as complete from the start.
     */
    private void syncPhotosByLocalList(List<String> addlist, final Handler.Callback callback) {
        this.uploadFileList.clear();
        this.downloadFileList.clear();
        this.delFileList.clear();
        this.downloadParsent = 1;
        if (addlist != null) {
            this.uploadFileList.addAll(addlist);
        }
        uploadPhoto(new EmptyCallback() {
            @Override
            public void handler() {
                uploadParsent = 1;
                delFileList.clear();
                downloadFileList.clear();
                uploadFileList.clear();
                long timestamp = DateUtil.timestampFromDate(new Date());
                final String string = String.valueOf(timestamp);
                Settings.setStringValue("KEY_LAST_SYNC_PHOTO", string);
                //更新 照片同步版本号文件
                String versionPath = String.format("%s/photo/photo_lastupdate.json", rootPath);
                cloudConnect.uploadFile(versionPath, string, new CloudConnect.StringCallback() {
                    @Override
                    public void handler(String data) {
                        SyncPhotoManager manager = SyncPhotoManager.getInstance();
                        manager.resetForNewId(string);
                        manager.save();
                        callback.handleMessage(null);
                    }
                });
            }
        });
    }

    /**
     * Full photo comparison. It lists remote photos and splits them with mergePhotos into
     * download, upload and delete lists, which run in that order. A new sync timestamp is written
     * only when at least one list was non-empty.
     */
    private void syncPhotosByRemoteUpdate(final String data, final Handler.Callback callback) {
        this.cloudConnect.getPhotosWithPath(this.rootPath.concat("/photo"), new CloudConnect.ListCallback() {
            @Override
            public void handler(List<Object> data_remote) {
                double time_remote;
                // An empty remote value gives 0, so no local-only file counts as older than the
                // remote time and none is deleted locally.
                if (data != null && data.length() > 0) {
                    time_remote = Double.valueOf(data).doubleValue();
                } else {
                    //该版本把所有文件都刷一遍
                    time_remote = 0;
                }
                // Null when the asset store gives no list; mergePhotos then treats every remote
                // entry as remote-only.
                List<String> localdata = getAllAssetNames();
                List<Object> downloadlist = new ArrayList<>();
                List<String> addlist = new ArrayList<>();
                List<Object> dellist = new ArrayList<>();

                mergePhotos(localdata, data_remote, addlist, downloadlist, dellist, time_remote);
                boolean changed = false;
                if (downloadlist.size() > 0) {
                    downloadFileList.clear();
                    downloadFileList.addAll(downloadlist);
                    haveDownload = true;
                    changed = true;
                }
                if (addlist.size() > 0) {
                    uploadFileList.clear();
                    uploadFileList.addAll(addlist);
                    //需要更新云端同步版本号
                    changed = true;
                }

                // A remote delete list also sets haveDownload, so the end of the sync sends the
                // refresh broadcast.
                if (dellist.size() > 0) {
                    delFileList.clear();
                    delFileList.addAll(dellist);
                    haveDownload = true;
                    changed = true;
                }
                final boolean needUpdateLastSyncTime = changed;

                // Download, upload and delete run strictly one after another. Each returns without
                // calling back once stopped, which ends the chain before the final callback.
                downloadPhoto(new EmptyCallback(){
                    @Override
                    public void handler() {
                        uploadPhoto(new EmptyCallback() {
                            @Override
                            public void handler() {
                                delPhoto(new EmptyCallback() {
                                    @Override
                                    public void handler() {
                                        delFileList.clear();
                                        downloadFileList.clear();
                                        uploadFileList.clear();
                                        if (needUpdateLastSyncTime) {
                                            long timestamp = DateUtil.timestampFromDate(new Date());
                                            final String string = String.valueOf(timestamp);
                                            Settings.setStringValue("KEY_LAST_SYNC_PHOTO", string);
                                            //更新 照片同步版本号文件
                                            String remotePath = String.format("%s/photo/photo_lastupdate.json", rootPath);
                                            cloudConnect.uploadFile(remotePath, string, new CloudConnect.StringCallback() {
                                                @Override
                                                public void handler(String data) {
                                                    SyncPhotoManager manager = SyncPhotoManager.getInstance();
                                                    manager.resetForNewId(string);
                                                    manager.save();
                                                    callback.handleMessage(null);
                                                }
                                            });
                                        } else {
                                            callback.handleMessage(null);
                                        }
                                    }
                                });
                            }
                        });
                    }
                });
            }
        });
    }

    /**
     * Starts the message-driven download at index 0, or calls back at once for an empty list. When
     * stopped it returns without calling back.
     */
    private void downloadPhoto(EmptyCallback callback) {
        if (syncStatus == SyncStatusEnum.SyncStatusStop) {
            return;
        }
        if (this.downloadFileList.isEmpty()) {
            callback.handler();
        } else {
            this.downloadPhotoCallback = callback;
            Message msg = new Message();
            msg.arg1 = 0;
            photoDownloadHandler.sendMessage(msg);
        }
    }

    /**
     * One step of the download loop: it updates the status and fraction, fetches the entry at
     * index, adds it as an asset and posts index+1. Example: index 3 of 8 shows (3/8) with a
     * fraction of 0.375. When index reaches the size, the stored callback runs once.
     */
    private void downloadPhotoFileList(final int index) {
        //index从0开始下载
        if (syncStatus == SyncStatusEnum.SyncStatusStop) {
            return;
        }
        this.statusString = statusString(String.format("%s(%d/%d)", DiaryApplication.getContext().
                getString(R.string.sync_status_downloading_photo), index, this.downloadFileList.size()));
        this.downloadParsent = (float) index / this.downloadFileList.size();

        if (index < this.downloadFileList.size()) {
            Map dict = (Map) this.downloadFileList.get(index);
            String name = (String) dict.get("fileName");

            final String path = PhotoDataManager.localPathForName(name);
            // If the folder for the photo cannot be made, the entry is skipped and the loop moves
            // on.
            if (this.photoDataManager.createPhotoDir(path)) {
                this.cloudConnect.downloadPhoto(dict, path, new CloudConnect.FinishCallback() {
                    @Override
                    public void finish() {
                        photoDataManager.addAsset(path, 0);
                        Message message = new Message();
                        message.arg1 = index + 1;
                        photoDownloadHandler.sendMessage(message);
                    }
                });
            } else {
                Message message = new Message();
                message.arg1 = index + 1;
                photoDownloadHandler.sendMessage(message);
            }
        } else {
            if (this.downloadPhotoCallback != null) {
                this.downloadPhotoCallback.handler();
                this.downloadPhotoCallback = null;
            }
        }
    }

    /**
     * Path of an entity's full data zip, DiaryCloudData/X/X.zip for entity name X; the fixed
     * fallback is used only when there is no current context.
     */
    private String getCloudFilePathWithAllVersion() {
        if (this.rootPath != null && this.currentContext != null) {
            return String.format("%s/%s/%s.zip", this.rootPath, this.currentContext.getEntityName(), this.currentContext.getEntityName());
        }
        return "DiaryCloudData/all.zip";
    }

    /**
     * Fetches the entity's full zip, unpacks it and inserts the entity.json content at version 0.
     * The callback gets true only when that file exists and is not empty. The downloaded zip is
     * deleted once unpacked, and the json file after it is read.
     */
    private void downloadAllVersion(final BoolCallback callback) {
        String filePath = getCloudFilePathWithAllVersion();
        this.cloudConnect.getFileData(filePath, new CloudConnect.FileCallback() {
            @Override
            public void handler(File data) {
                if (data == null) {
                    callback.handler(false);
                } else {
                    try {
                        // Unpacked into the external cache dir, the same folder uploadAllVersion
                        // writes its files to.
                        String targetDir = DiaryApplication.getContext().getExternalCacheDir().getAbsolutePath();
                        ZipArchive.unzip(data.getAbsolutePath(), targetDir);
                        String fileName = String.format("%s/%s.json", targetDir, currentContext.getEntityName());
                        File file = new File(fileName);
                        data.delete();
                        if (file.exists()) {
                            String content = FileUtil.getFileContent(file);
                            if (!StringUtil.isEmpty(content)) {
                                LocalDataManager.Insert(content, currentContext, 0);
                                file.delete();
                                callback.handler(true);
                            } else {
                                file.delete();
                                callback.handler(false);
                            }
                        } else {
                            callback.handler(false);
                        }
                    } catch (IOException e) {
                        callback.handler(false);
                    }
                }
            }
        });
    }

    /**
     * Asynchronous download of versions localVersion+1 to remoteVersion, one request per file
     * listed in remoteDataJsonList. The last update version is saved after each step, so an
     * interrupted run keeps the versions reached. Example: files 11.json and 14.json, local 10,
     * remote 14: 11 is fetched, 12 and 13 are passed over by matchNextRemoteVersionFileName, then
     * 14 is fetched.
     */
    private void downloadData(final int localVersion, final int remoteVersion, EmptyCallback callback) {
        if (syncStatus == SyncStatusEnum.SyncStatusStop) {
            return;
        }
        this.currentContext.calcProcessPasent(localVersion, 0);
        final int newVersion = localVersion + 1;
        if (newVersion <= remoteVersion) {
            if (this.remoteDataJsonList.contains(String.format("%s.json", newVersion))) {
                String path = getCloudFilePath(newVersion);
                this.cloudConnect.getFileContent(path, new CloudConnect.StringCallback() {
                    @Override
                    public void handler(String data) {

                        // A null read still advances the last update version, so that version is
                        // not asked for again.
                        if (data != null) {
                            LocalDataManager.Insert(data, currentContext, newVersion);
                        }
                        LocalDataManager.UpdateLastUpdateVersion(currentContext, newVersion);
                        downloadData(newVersion, remoteVersion, callback);
                    }
                });
            } else {
                int index = matchNextRemoteVersionFileName(newVersion, remoteVersion);
                LocalDataManager.UpdateLastUpdateVersion(this.currentContext, newVersion);
                downloadData(index, remoteVersion, callback);
            }
        } else {
            callback.handler();
        }
    }

    /**
     * Returns the number just below the next existing file, or remoteVersion when none is left,
     * which makes downloadData finish. Example: version 12, remote 14, with 13.json missing and
     * 14.json present: it returns 13, and the next step fetches 14.
     */
    private int matchNextRemoteVersionFileName(int version, int remoteVersion) {
        if (version < remoteVersion) {
            if (this.remoteDataJsonList.contains(String.format("%s.json", version + 1))) {
                return version;
            } else {
                return matchNextRemoteVersionFileName(version + 1, remoteVersion);
            }
        } else {
            return remoteVersion;
        }
    }

    /**
     * Rebuilds the remote full zip for the current context. All local data is written to
     * entity.json in the external cache and zipped to entity.zip, and the remote zip is deleted
     * and then uploaded. Empty data or a zip error calls back at once and leaves the remote copy
     * alone.
     */
    private void uploadAllVersion(final EmptyCallback callback) {
        if (this.syncStatus == SyncStatusEnum.SyncStatusStop) {
            return;
        }

        int localVersion = getLocalVersion();
        String data = LocalDataManager.GetData(this.currentContext, localVersion, 0);
        if (!StringUtil.isEmpty(data)) {
            String targetDir = DiaryApplication.getContext().getExternalCacheDir().getAbsolutePath();
            final String zipFile = targetDir + "/" + currentContext.getEntityName() + ".zip";
            String uploadFile = targetDir + "/" + currentContext.getEntityName() + ".json";
            File file = new File(uploadFile);
            if (file.exists()) {
                file.delete();
            }
            FileUtil.writeToFile(data, file);
            try {
                ZipArchive.zip(new String[]{uploadFile}, zipFile);
                file.delete();
            } catch (IOException e) {
                e.printStackTrace();
                callback.handler();
                return;
            }

            String filePath = getCloudFilePathWithAllVersion();
            this.cloudConnect.deleteFile(filePath, new CloudConnect.StringCallback() {
                @Override
                public void handler(String data) {
                    File file = new File(zipFile);
                    cloudConnect.uploadFile(getCloudFilePathWithAllVersion(), file, new CloudConnect.StringCallback() {
                        @Override
                        public void handler(String data) {
                            file.delete();
                            callback.handler();
                        }
                    });
                }
            });
        } else {
            callback.handler();
        }
    }

    /**
     * Remote path of one version file, DiaryCloudData/X/<folder>/12.json for entity X and version
     * 12, where the context chooses the folder from the version.
     */
    private String getCloudFilePath(int version) {
        return String.format("%s/%s/%s/%d.json", this.rootPath, this.currentContext.getEntityName(), this.currentContext.getFolderWithVersion(version), version);
    }

    /**
     * Deletes remote photos one after another, starting from the first entry. An empty list, or
     * one with more than 30 entries, calls back at once with nothing deleted.
     */
    private void delPhoto(EmptyCallback callback) {
        if (this.syncStatus == SyncStatusEnum.SyncStatusStop) {
            return;
        }
        if (this.delFileList.isEmpty()) {
            callback.handler();
            return;
        }
        int delMax = 30;
        if (this.delFileList.size() > delMax) {
            callback.handler();
            return;
        }
        this.doDelPhoto((Map) this.delFileList.get(0), new StringCallback() {
            @Override
            public void handler(String data) {
                delFileList.clear();
                callback.handler();
            }
        });
    }

    /**
     * Deletes one entry, then the next one found by its position in delFileList, and reports "end"
     * after the last. A String extInfo is used as the remote path; any other value is taken as a
     * Google Drive file, which needs the connect to be a GoogleCloudConnect.
     */
    private void doDelPhoto(final Map dict, final StringCallback callback) {
        if (this.syncStatus == SyncStatusEnum.SyncStatusStop) {
            return;
        }

        this.statusString =  statusString(String.format("%s(%d/%d)", DiaryApplication.getContext().
                getString(R.string.sync_status_deleteing_photo),this.delFileList.indexOf(dict) + 1, delFileList.size()));
        if (dict.get("extInfo") instanceof String) {
            this.cloudConnect.deleteFile((String) dict.get("extInfo"), new CloudConnect.StringCallback() {
                @Override
                public void handler(String data) {
                    int index = delFileList.indexOf(dict);
                    if (index == delFileList.size() - 1) {
                        callback.handler("end");
                    } else {
                        doDelPhoto((Map) delFileList.get(index + 1), callback);
                    }
                }
            });
        } else {
            ((GoogleCloudConnect) this.cloudConnect).deleteFile((GoogleDriveFile) dict.get("extInfo"), new CloudConnect.StringCallback() {
                @Override
                public void handler(String data) {
                    int index = delFileList.indexOf(dict);
                    if (index == delFileList.size() - 1) {
                        callback.handler("end");
                    } else {
                        doDelPhoto((Map) delFileList.get(index + 1), callback);
                    }
                }
            });
        }
    }

    /**
     * Uploads uploadFileList in order through doUploadPhoto and then clears it; an empty or null
     * list calls back at once.
     */
    private void uploadPhoto(final EmptyCallback callback) {
        if (this.syncStatus == SyncStatusEnum.SyncStatusStop) {
            return;
        }
        if (this.uploadFileList == null || this.uploadFileList.size() == 0) {
            callback.handler();
        } else {
            this.uploadParsent = 0;
            doUploadPhoto(this.uploadFileList.get(0), new StringCallback() {
                @Override
                public void handler(String data) {
                    uploadParsent = 1;
                    uploadFileList.clear();
                    callback.handler();
                }
            });
        }
    }

    /**
     * Uploads one local photo, then the next by its position in the list; the callback gets the
     * last path. The remote path is the photo folder plus the local path with the
     * PhotoDataManager.PHOTO_PATH prefix cut off, so subfolders are kept. Example: the third of
     * four shows (3/4) with a fraction of 0.5.
     */
    private void doUploadPhoto(final String filePath, final StringCallback callback) {
        if (this.syncStatus == SyncStatusEnum.SyncStatusStop) {
            return;
        }
        this.statusString = statusString(String.format("%s(%d/%d)", DiaryApplication.getContext().
                getString(R.string.sync_status_uploading_photo),
                this.uploadFileList.indexOf(filePath) + 1, uploadFileList.size()));
        this.uploadParsent = (float) uploadFileList.indexOf(filePath) / uploadFileList.size();
        final String localPath = PhotoDataManager.localPathForName(filePath);
        String remotePath = String.format("%s/photo/%s", this.rootPath,
                localPath.substring(PhotoDataManager.PHOTO_PATH.length()));
        this.cloudConnect.uploadFile(remotePath, new File(localPath), new CloudConnect.StringCallback() {
            @Override
            public void handler(String data) {
                int index = uploadFileList.indexOf(filePath);
                if (index == uploadFileList.size() - 1) {
                    callback.handler(filePath);
                } else {
                    doUploadPhoto(uploadFileList.get(index + 1), callback);
                }
            }
        });
    }

    /**
     * Splits local and remote photo sets. Local names are matched to a remote fileName by their
     * last path segment. A local-only file older than both the remote time and the last photo sync
     * is taken as deleted remotely, otherwise it is queued for upload. Remote-only entries older
     * than the last sync go to dellist, the rest to downloadlist.
     */
    private void mergePhotos(List<String> localdata, List<Object> data_remote,
                             List<String> addlist, List<Object> downloadlist,
                             List<Object> dellist, double time_remote) {
        if (syncStatus == SyncStatusEnum.SyncStatusStop) {
            return;
        }
        String lastsync = Settings.getStringValue("KEY_LAST_SYNC_PHOTO");
        double time_lastupdate = 0;
        if (!StringUtil.isEmpty(lastsync)) {
            time_lastupdate = Double.valueOf(lastsync);
        }

        // Copy of the remote list; matched entries are removed from it, so it ends up holding only
        // the remote-only entries.
        List<Object> tempdatalist = new ArrayList<>();
        tempdatalist.addAll(data_remote);

        List<String> delLocaldatalist = new ArrayList<>();
        if (localdata != null) {
            for (String localdatafile : localdata) {
                boolean islocalOnly = true;
                String[] fileArray = localdatafile.split("/");
                String filename = fileArray[fileArray.length - 1];
                for (Object tempdata : data_remote) {
                    Map tempdict = (Map) tempdata;
                    String tempfile = (String) tempdict.get("fileName");

                    if (filename != null && filename.equals(tempfile)) {
                        islocalOnly = false;
                        tempdatalist.remove(tempdict);
                        break;
                    }
                }

                if (islocalOnly) {
                    double lastupdate = this.fileUpdateTime(localdatafile);
                    //对于本地有，远端没有，并且比上次同步时间跟本地版本旧的文件，
                    //我们认为是远端被删除了，依次删除本地文件。否则我们认为是远端没有同步成功。
                    if (lastupdate < time_remote && lastupdate < time_lastupdate) {
                        delLocaldatalist.add(localdatafile);
                    } else {
                        addlist.add(localdatafile);
                    }
                }
            }
        }

        // Local deletions run only when the remote list is not empty and fewer than 10 files
        // qualify; a larger set is uploaded back instead. Example: 12 candidates are all added to
        // addlist.
        if (data_remote != null && data_remote.size() > 0) {
            if (delLocaldatalist.size() < 10) {
                for (String delLocalFile : delLocaldatalist) {
                    deleteLocalPhoto(delLocalFile);
                }
            } else {
                for (String delLocalFile : delLocaldatalist) {
                    addlist.add(delLocalFile);
                }
            }
        }

        for (Map tempdict : (List<Map>) (List) tempdatalist) {
            String mtimeString = (String) tempdict.get("mtime");
            // An entry with no mtime gets a far-future time, so it is downloaded rather than
            // deleted.
            double mtime = 99999999999.0;
            if (mtimeString != null && mtimeString.length() > 0) {
                mtime = Double.valueOf(mtimeString).doubleValue();
            }
            if (mtime < time_lastupdate) {
                //本地删除远端有，根据修改时间判断，远端比上次同步的版本旧，那么我们认为是本地删除没有同步成功
                dellist.add(tempdict);
            } else {
                downloadlist.add(tempdict);
            }
        }
    }

    /**
     * Local modification time in seconds with a fraction, converted from the milliseconds File
     * gives; 0 when the file does not exist.
     */
    private double fileUpdateTime(String relativePath) {
        String path = PhotoDataManager.localPathForName(relativePath);
        File file = new File(path);
        long time = file.lastModified();
        return time / 1000.0;
    }

    /**
     * Names of every local asset, such as "2024_3_5-1.jpg"; null when there is none.
     */
    private List<String> getAllAssetNames() {
        List<DiaryAsset> assets = photoDataManager.getAllAssetList();
        if (assets == null) {
            return null;
        }
        List<String> names = new ArrayList<>();
        for (DiaryAsset asset : assets) {
            names.add(asset.getAssetPath());
        }
        return names;
    }

    /**
     * Deletes one local photo through a new PhotoDataManager on the writable database; does
     * nothing once stopped.
     */
    private void deleteLocalPhoto(String file) {
        if (this.syncStatus == SyncStatusEnum.SyncStatusStop) {
            return;
        }
        PhotoDataManager datamanager = new PhotoDataManager(DiaryApplication.getDbHelper().getWritableDatabase());
        datamanager.deletePhoto(file);
    }

    /**
     * Receives the local names left after the remote pages were matched, or the list as it stood
     * when listing ended early.
     */
    interface DiffFileCallback {
        void handler(List<String> list);
    }

    /**
     * Riji photo comparison. When photo/photo_lastupdate.json equals the saved identifier,
     * SyncPhotoManager's pending add and delete lists are passed on and no refresh is asked for.
     * Otherwise every remote page is walked, downloading missing photos and striking matched names
     * from the local list. The leftover names are then sorted into uploads and local deletions.
     */
    private void fastSyncRemotePhotoWithHandler(final SyncRemotePhotoCallback callback) {
        //读取照片同步版本号文件
        String remotePath = String.format("%s/photo/photo_lastupdate.json", this.rootPath);
        this.cloudConnect.getFileContent(remotePath, new CloudConnect.StringCallback() {
            @Override
            public void handler(final String data) {
                SyncPhotoManager spm = SyncPhotoManager.getInstance();
                if (data != null && data.equals(spm.getIdentifier())) {
                    callback.handler(false, spm.getAddlist(), spm.getDellist());
                } else {
                    //云端版本和本地版本不一致，需要重新同步一下
                    haveDownload = true;
                    List<String> localfileNameList = getAllAssetNames();
                    // Counted before the walk, because the walk removes matched names from this
                    // same list.
                    final int localPhotoCount = localfileNameList == null ? 0 : localfileNameList.size();
                    syncWithOffsetAndLocalFileNameListWithHandler(0, localfileNameList, new DiffFileCallback() {
                        @Override
                        public void handler(List<String> diffFileList) {
                            List<String> addlist;
                            double cloudUpdateTime;
                            if (StringUtil.isEmpty(data)){
                                cloudUpdateTime = 0;
                            } else {
                                cloudUpdateTime = Double.valueOf(data);
                            }
                            String tempDoubleString = Settings.getStringValue("KEY_LAST_SYNC_PHOTO");
                            double lastSyncTime = 0;
                            if (!StringUtil.isEmpty(tempDoubleString)) {
                                lastSyncTime = Double.valueOf(tempDoubleString);
                            }
                            addlist = new ArrayList<String>();
                            List<String> delLocalDataList = new ArrayList<>();
                            boolean excuteReverseSync = false;
                            if (diffFileList != null) {
                                for (String localFileName : diffFileList) {
                                    double lastupdate = fileUpdateTime(localFileName);
                                    //对于本地有，远端没有，并且比上次同步时间跟本地版本旧的文件，
                                    //我们认为是远端被删除了，依次删除本地文件。否则我们认为是远端没有同步成功。
                                    if (lastupdate < cloudUpdateTime && lastupdate < lastSyncTime) {
                                        delLocalDataList.add(localFileName);
                                    } else {
                                        addlist.add(localFileName);
                                    }
                                }
                                //本地和远端文件不一致
                                if (!diffFileList.isEmpty() && localPhotoCount != diffFileList.size()) {
                                    if (!delLocalDataList.isEmpty() && delLocalDataList.size() < 15) {
                                        excuteReverseSync = true;
                                        for (String localFileName : delLocalDataList) {
                                            deleteLocalPhoto(localFileName);
                                        }
                                    } else {
                                        excuteReverseSync = false;
                                        for (String localFileName : delLocalDataList) {
                                            addlist.add(localFileName);
                                        }
                                    }
                                }
                            }
                            //如果服务器云端分类数据有更改，或者本地数据有删除，需要给系统其他模块一个广播通知，刷一遍
                            boolean needNotifyAllModel = haveDownload || excuteReverseSync;
                            // The delete list is the manager's pending one; the walk adds nothing
                            // to it.
                            callback.handler(needNotifyAllModel, addlist, spm.getDellist());
                        }
                    });
                }
            }
        });
    }

    /**
     * Uploads addlist and deletes dellist remotely, then writes a new timestamp to
     * KEY_LAST_SYNC_PHOTO and photo_lastupdate.json and hands it to the callback. When both lists
     * are empty or null, it calls back with null and sends nothing.
     */
    private void syncPhotosByLocalAddList(List<String> addlist, List<String> dellist, final StringCallback callback){
        if ((addlist == null || addlist.isEmpty()) && (dellist == null || dellist.isEmpty())){
            callback.handler(null);
            return;
        }
        List<String> uploadlist = new ArrayList<>();
        List<Map<String,String>> delMapList = new ArrayList<>();

        if (addlist != null) {
            uploadlist.addAll(addlist);
        }

        // Each name becomes a map whose extInfo is the same name, so doDelPhoto takes its string
        // branch and deletes by that path.
        if (dellist != null){
            for (String filename : dellist){
                Map<String,String> tempMap = new HashMap<>();
                tempMap.put("fileName",filename);
                tempMap.put("extInfo",filename);
                delMapList.add(tempMap);
            }
        }
        uploadFileList.clear();
        uploadFileList.addAll(uploadlist);
        delFileList.clear();
        delFileList.addAll(delMapList);
        downloadFileList.clear();
        downloadParsent = 1;
        uploadParsent = 0;
        uploadPhoto(new EmptyCallback() {
            @Override
            public void handler() {
                delPhoto(new EmptyCallback() {
                    @Override
                    public void handler() {
                        uploadParsent = 1;
                        uploadFileList.clear();
                        delFileList.clear();
                        downloadFileList.clear();
                        long timestamp = DateUtil.timestampFromDate(new Date());
                        final String string = String.valueOf(timestamp);
                        Settings.setStringValue("KEY_LAST_SYNC_PHOTO", string);
                        //更新 照片同步版本号文件
                        String versionPath = String.format("%s/photo/photo_lastupdate.json", rootPath);
                        cloudConnect.uploadFile(versionPath, string, new CloudConnect.StringCallback() {
                            @Override
                            public void handler(String data) {

                                // The identifier is not saved here; fastSyncPhoto decides whether
                                // to store this timestamp or "-1".
                                callback.handler(string);
                            }
                        });
                    }
                });
            }
        });
    }

    /**
     * Pages through the Riji photo listing from offset, handling each page with
     * syncPhotoFileInList and requesting nextoffset until islast. A null result or an empty page
     * ends the walk early with the list as it stands. localFileNameList is changed in place and
     * passed to the callback.
     */
    private void syncWithOffsetAndLocalFileNameListWithHandler(int offset, List<String> localFileNameList,
                                                               final DiffFileCallback callback) {
        ((RijiCloudConnect) this.cloudConnect).getClient().getPhotosWithOffsetAndHandler(offset, new RijiClient.GetPhotoCallback() {
            @Override
            public void handler(final Map<String, Object> result) {
                if (result == null) {
                    callback.handler(localFileNameList);
                } else {
                    final List<RijiFile> files = (List<RijiFile>) result.get("files");

                    if (files == null || files.isEmpty()) {
                        callback.handler(localFileNameList);
                    } else {
                        final int nextoffset = (Integer) result.get("nextoffset");
                        final int total = (Integer) result.get("total");
                        final boolean islast = (Boolean) result.get("islast");
                        RijiFile file = files.get(0);
                        syncPhotoFileInList(file, files, offset, total, localFileNameList, new EmptyCallback() {
                            @Override
                            public void handler() {
                                if (islast) {
                                    callback.handler(localFileNameList);
                                } else {
                                    syncWithOffsetAndLocalFileNameListWithHandler(nextoffset, localFileNameList, callback);
                                }
                            }
                        });
                    }
                }
            }
        });
    }

    /**
     * Handles one remote file of a page, then the next through a Runnable posted to AsyncHandler,
     * until the last file of the page, compared by reference, calls back. A file already stored,
     * or marked deleted in SyncPhotoManager, is not downloaded. Example: offset 100, fifth file (i
     * 4), total 250 shows (105/250) with a fraction of 0.416.
     */
    private void syncPhotoFileInList(final RijiFile file, final List<RijiFile> files, final int offset, final int total,
                                     List<String> localFileNameList, final EmptyCallback callback) {

        if (total == 0) {
            callback.handler();
        }
        // Every remote name is struck from the local list whether or not it is downloaded, so only
        // local-only names remain at the end.
        if (localFileNameList != null && localFileNameList.contains(file.getFileName())) {
            localFileNameList.remove(file.getFileName());
        }

        final int i = files.indexOf(file);
        statusString = statusString(String.format("%s(%d/%d)", DiaryApplication.getContext().
                getString(R.string.sync_status_downloading_photo), i + 1 + offset, total));
        downloadParsent = (float) (i + offset) / total;
        final String filename = file.getFileName();
        SyncPhotoManager manager = SyncPhotoManager.getInstance();
        if (this.photoDataManager.isPhotoExistsWithFileName(filename) || manager.isPhotoDeleted(filename)) {
            if (file == files.get(files.size() - 1)) {
                callback.handler();
            } else {
                AsyncHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        syncPhotoFileInList(files.get(i + 1), files, offset, total, localFileNameList, callback);
                    }
                });
            }
        } else {
            ((RijiCloudConnect) cloudConnect).downloadPhoto(file, new CloudConnect.FileCallback() {
                @Override
                public void handler(File data) {
                    // The asset is added only when the file is present at the expected local path
                    // after the download.
                    if (data != null) {
                        String localPath = PhotoDataManager.localPathForName(filename);
                        File localFile = new File(localPath);
                        if (localFile.exists()) {
                            photoDataManager.addAsset(localPath, 0);
                            haveDownload = true;
                        }
                    }
                    if (file == files.get(files.size() - 1)) {
                        callback.handler();
                    } else {
                        AsyncHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                syncPhotoFileInList(files.get(i + 1), files, offset, total, localFileNameList, callback);
                            }
                        });
                    }

                }
            });
        }
    }

    /**
     * Returns the text unchanged; every status counter in the photo steps passes through it.
     */
    private String statusString(String msg) {
        return msg;
    }


    private interface EmptyCallback {
        void handler();
    }

    private interface StringCallback {
        void handler(String data);
    }

    private interface BoolCallback {
        void handler(boolean data);
    }
}

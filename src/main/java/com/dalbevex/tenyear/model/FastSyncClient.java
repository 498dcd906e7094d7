/*
 * Runs the sync as a chain of callbacks: each step starts the next from its own success callback.
 * Every failure, and the end of the downloads, lands in finish, which alone clears the running
 * flag and tells every handler that joined. The handler list and the running flag are the shared
 * state, guarded by the instance's lock. Handlers are copied out before being called, so they run
 * outside the lock. logout and clearSyncStatus reset what a later sync reads: the local rows' sync
 * state, the remote photo table and the last-sync settings.
 */
package com.dalbevex.tenyear.model;

import android.app.Activity;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;

import com.dalbevex.tenyear.DiaryApplication;
import com.dalbevex.tenyear.R;
import com.dalbevex.tenyear.common.CommonNames;
import com.dalbevex.tenyear.common.Settings;
import com.dalbevex.tenyear.model.asset.DiaryAsset;
import com.dalbevex.tenyear.model.cloud.CloudEntityContext;
import com.dalbevex.tenyear.model.cloud.DiaryCloudContext;
import com.dalbevex.tenyear.model.cloud.LocalDataManager;
import com.dalbevex.tenyear.model.cloud.MemoCloudContext;
import com.dalbevex.tenyear.model.cloud.MemorialCloudContext;
import com.dalbevex.tenyear.model.cloud.MonthPlanCloudContext;
import com.dalbevex.tenyear.model.cloud.RijiCloudConnect;
import com.dalbevex.tenyear.model.cloud.TagCloudContext;
import com.dalbevex.tenyear.model.manager.PhotoDataManager;
import com.dalbevex.tenyear.model.manager.RemotePhotoDataManager;
import com.dalbevex.tenyear.model.manager.SyncPhotoManager;
import com.dalbevex.tenyear.model.rijicloud.CloudDataHelper;
import com.dalbevex.tenyear.money.tools.MoneyDataHelper;
import com.dalbevex.tenyear.model.rijicloud.RijiClient;
import com.dalbevex.tenyear.model.rijicloud.RijiFile;
import com.dalbevex.tenyear.util.DateUtil;
import com.dalbevex.tenyear.util.LocalMessageCenter;
import com.dalbevex.tenyear.util.PrimeHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The app's sync with its own server: the rows of the five entities through CloudDataHelper, the
 * bill book's categories and bills through MoneyDataHelper, then the photos (remote deletes, uploads, the server's list, local deletes, downloads). One sync runs
 * at a time; a sync asked for while one runs joins it and hears its outcome. Callbacks arrive on
 * network threads. Errors are the strings CloudDataHelper and RijiClient give (an HTTP status such
 * as "403" or "413", the server's error code, "IOException", ACTION_SYNC_STOPED) or
 * ACTION_ERROR_DOWNLOAD when a photo could not be downloaded.
 */
public class FastSyncClient {

    /**
     * Both are passed to onError as they stand and are compared by the main screen's handler in
     * sync(Activity).
     */
    public static final String ACTION_SYNC_STOPED = "ACTION_SYNC_STOPED";
    public static final String ACTION_ERROR_DOWNLOAD = "ACTION_ERROR_DOWNLOAD";

    public interface FastSyncHandler {
        void onFinished();

        void onError(String error);

        void syncProcess(String msg);
    }

    /**
     * Created eagerly, so every caller shares one handler list and one running flag.
     */
    private static FastSyncClient instance = new FastSyncClient();

    public static FastSyncClient getInstance() {
        return instance;
    }

    /**
     * running is set only in sync(handler) and cleared only in finish.
     */
    private final List<FastSyncHandler> handlers = new ArrayList<>();
    private boolean running;

    private FastSyncClient() {
    }

    /**
     * The main screen's sync: only when signed in. The outcome goes out as local messages, mapped
     * as the sync screens map it; an error also goes out as BROADCAST_SYNC_ERROR.
     */
    public void sync(Activity activity) {
        // Without sign-in no handler is registered and no sync starts, so nothing is reported
        // either.
        if (!RijiCloudConnect.getInstance().isAuthorized()) {
            return;
        }
        sync(new FastSyncHandler() {
            @Override
            public void onFinished() {
                LocalMessageCenter.sendSyncFinishNotify(DiaryApplication.getContext().getString(R.string.msg_sync_finish), CommonNames.SCHEMA_PUSH_RELOAD_MAIN);
            }

            @Override
            public void onError(String error) {
                if ("413".equals(error)) {
                    LocalMessageCenter.sendSyncErrorNotify(DiaryApplication.getContext().getString(R.string.sync_error_413), CommonNames.SCHEMA_SYNC_RELOGIN);
                } else if ("403".equals(error)) {
                    LocalMessageCenter.sendSyncErrorNotify(DiaryApplication.getContext().getString(R.string.msg_sync_error_not_login), CommonNames.SCHEMA_PUSH_ACCOUNT);
                } else if ("IOException".equals(error)) {
                    LocalMessageCenter.sendSyncErrorNotify(DiaryApplication.getContext().getString(R.string.sync_io_error), CommonNames.SCHEMA_SYNC_RETRY);
                } else if (ACTION_SYNC_STOPED.equals(error)) {
                    LocalMessageCenter.sendSyncErrorNotify(DiaryApplication.getContext().getString(R.string.msg_photo_sync_stop), CommonNames.SCHEMA_SYNC_RETRY);
                } else if (ACTION_ERROR_DOWNLOAD.equals(error)) {
                    LocalMessageCenter.sendSyncErrorNotify(DiaryApplication.getContext().getString(R.string.msg_photo_download_error), CommonNames.SCHEMA_SYNC_RETRY);
                } else {
                    LocalMessageCenter.sendSyncErrorNotify(error, CommonNames.SCHEMA_SYNC_RETRY);
                }
                // Sent after every error, whatever message it was mapped to.
                DiaryApplication.getLocalBroadcastManager().sendBroadcast(new Intent("BROADCAST_SYNC_ERROR"));
            }

            @Override
            public void syncProcess(String msg) {
                LocalMessageCenter.sendSyncProcessMessage(msg, CommonNames.SCHEMA_SYNC_STOP);
            }
        });
    }

    public void sync(FastSyncHandler handler) {
        // Registering the handler and checking for an active run happen together under the lock,
        // so two calls can never both start a run.
        synchronized (this) {
            // Registered before the check, so a handler that arrives during an active run is
            // called when that run finishes.
            handlers.add(handler);
            if (running) {
                return;
            }
            running = true;
        }
        // Nothing here clears running on its own, so each callback below must lead either to the
        // next step or to finish.
        CloudDataHelper.getInstance().syncData(new CloudDataHelper.Callback() {
            @Override
            public void syncProcess(String msg) {
                // Iterates a copy taken under the lock, so handlers can join meanwhile without
                // disturbing the loop.
                for (FastSyncHandler h : currentHandlers()) {
                    h.syncProcess(msg);
                }
            }

            @Override
            public void success() {
                // The bill book syncs only after the entity rows succeed, and its failure ends the
                // run before any photo work.
                MoneyDataHelper.getInstance().sync(error -> {
                    if (error != null) {
                        finish(error);
                    } else {
                        deleteRemotePhotos();
                    }
                });
            }

            @Override
            public void failure(String msg) {
                finish(msg);
            }
        });
    }

    /**
     * Signs out, after stopping a running sync, and clears the local sync state so the next
     * account gets every row and photo, and the account's premium state with its cached dashboard.
     */
    public void logout() {
        // The sync is asked to stop before sign-out and before the sync state is cleared.
        CloudDataHelper.getInstance().stop();
        RijiCloudConnect.getInstance().logout();
        clearSyncStatus();
        Settings.removeStringValue(PrimeHelper.CACHE_DASHBOARD);
        PrimeHelper.getInstance().update(null);
    }

    /**
     * Every row counts as not synced again, the server's photo list and the photos' server ids are
     * dropped, and no last sync time is kept.
     */
    public void clearSyncStatus() {
        LocalDataManager.ClearLocalSyncStatus();
        new RemotePhotoDataManager(getDb()).clearRemotePhotoData();
        Settings.removeStringValue("KEY_LAST_SYNC_TIME");
        Settings.removeStringValue("KEY_LAST_SYNC");
    }

    /**
     * Copied under the lock so that callers can iterate without holding it.
     */
    private synchronized List<FastSyncHandler> currentHandlers() {
        return new ArrayList<>(handlers);
    }

    private static SQLiteDatabase getDb() {
        return DiaryApplication.getDbHelper().getWritableDatabase();
    }

    private static RijiClient getClient() {
        return RijiCloudConnect.getInstance().getClient();
    }

    /**
     * Ends the run for every handler: null is success.
     */
    private void finish(String error) {
        List<FastSyncHandler> done;
        synchronized (this) {
            // The list is emptied and running cleared before any handler is called, so a sync
            // started from inside a callback begins a new run instead of joining this finished
            // one.
            done = new ArrayList<>(handlers);
            handlers.clear();
            running = false;
        }
        if (error == null) {
            // Last-sync values are written only on success; a failed run leaves the previous ones
            // in place.
            Settings.setStringValue("KEY_LAST_SYNC_TIME", String.valueOf(DateUtil.timestampFromDate(new Date())));
            Settings.setStringValue("KEY_LAST_SYNC", DateUtil.formatLocalDate(new Date()));
            CloudEntityContext[] contexts = {new DiaryCloudContext(), new MemorialCloudContext(), new TagCloudContext(),
                    new MemoCloudContext(), new MonthPlanCloudContext()};
            for (CloudEntityContext context : contexts) {
                // Records each of the five entities' current local version as its last update
                // version.
                LocalDataManager.UpdateLastUpdateVersion(context, LocalDataManager.GetLocalVersion(context));
            }
            DiaryApplication.getLocalBroadcastManager().sendBroadcast(new Intent("BROADCAST_DIARY_INFO_UPDATE"));
        }
        // Each joined handler hears the same outcome exactly once.
        for (FastSyncHandler h : done) {
            if (error == null) {
                h.onFinished();
            } else {
                h.onError(error);
            }
        }
    }

    /**
     * Photos deleted here (queued by SyncPhotoManager) are deleted on the server, one by one.
     */
    private void deleteRemotePhotos() {
        SyncPhotoManager manager = SyncPhotoManager.getInstance();
        // With nothing queued the chain goes on to uploads; otherwise the head of the queue is
        // deleted and this method runs again.
        if (manager.getDellist().isEmpty()) {
            uploadPhotos(getPendingUploads(), 0);
            return;
        }
        final String name = manager.getDellist().get(0);
        getClient().deleteWithFileName(name, new RijiClient.EmptyHandler() {
            @Override
            public void success() {
                // The name leaves the queue and the queue is saved before the next call, so a
                // later error leaves only undeleted names queued.
                manager.getDellist().remove(name);
                manager.save();
                deleteRemotePhotos();
            }

            @Override
            public void error(String error) {
                finish(error);
            }
        });
    }

    private List<DiaryAsset> getPendingUploads() {
        List<DiaryAsset> assets = new PhotoDataManager(getDb()).getPendingUploadAssets();
        // A null result becomes an empty list, so uploadPhotos goes straight to listing the
        // server.
        return assets == null ? new ArrayList<DiaryAsset>() : assets;
    }

    /**
     * Photos with no server id yet are uploaded one by one and get the server's id. A photo whose
     * file is missing is reported with BROADCAST_SYNC_ASSET_NOTFOUND and skipped.
     */
    private void uploadPhotos(final List<DiaryAsset> assets, final int index) {
        if (index >= assets.size()) {
            // Once every upload has been tried, listing starts at offset 0 with an empty
            // accumulator.
            listRemotePhotos(0, new ArrayList<RijiFile>());
            return;
        }
        final DiaryAsset asset = assets.get(index);
        final String name = asset.getAssetName();
        File file = new File(PhotoDataManager.localPathForName(name));
        getClient().uploadAsset(name, file, asset.getDiaryid(), new RijiClient.RijiFileHandler() {
            @Override
            public void success(RijiFile rijiFile) {
                // Without a returned file no server id is stored, yet the chain still moves on to
                // the next photo.
                if (rijiFile != null) {
                    new PhotoDataManager(getDb()).setPhotoUploaded(name, rijiFile.getFileId(), asset.getDiaryid());
                }
                uploadPhotos(assets, index + 1);
            }

            @Override
            public void error(String error) {
                // Only a missing file is skipped; any other upload error ends the whole run.
                if ("FileNotFoundException".equals(error)) {
                    Intent intent = new Intent(RijiCloudConnect.BROADCAST_SYNC_ASSET_NOTFOUND);
                    intent.putExtra("path", name);
                    DiaryApplication.getLocalBroadcastManager().sendBroadcast(intent);
                    uploadPhotos(assets, index + 1);
                } else {
                    finish(error);
                }
            }
        });
    }

    /**
     * Reads the server's whole photo list, page by page, into the remotephoto table: new ones are
     * added (marked downloaded when the photo is here already), ones gone from the server removed.
     */
    private void listRemotePhotos(final int offset, final List<RijiFile> files) {
        getClient().getPhotosWithOffsetAndHandler(offset, new RijiClient.GetPhotoCallback() {
            @Override
            public void handler(Map<String, Object> result) {
                // A failed listing is reported as a download error, since no download can proceed
                // without it.
                if (result == null) {
                    finish(ACTION_ERROR_DOWNLOAD);
                    return;
                }
                if (result.get("files") != null) {
                    // Pages accumulate into the same list across the recursive calls, and the
                    // database is touched only after the last page.
                    files.addAll((List<RijiFile>) result.get("files"));
                }
                // When islast is false, listing continues at the server's nextoffset.
                if (!(Boolean) result.get("islast")) {
                    listRemotePhotos((Integer) result.get("nextoffset"), files);
                    return;
                }
                RemotePhotoDataManager remote = new RemotePhotoDataManager(getDb());
                PhotoDataManager photos = new PhotoDataManager(getDb());
                // Ids are collected as strings, the form retainPhotos takes, so that only remote
                // rows the server still lists are kept.
                Set<String> ids = new HashSet<>();
                for (RijiFile file : files) {
                    ids.add(String.valueOf(file.getFileId()));
                    if (!remote.isPhotoExists(file.getFileId())) {
                        // Only ids not stored yet are added. The second argument says whether a
                        // local photo with that name exists.
                        remote.addPhoto(photoJSON(file), photos.isPhotoExistsWithFileName(file.getFileName()));
                    }
                }
                remote.retainPhotos(ids);
                // Local deletions run before downloads, after the remote table has been brought in
                // line with the server's list.
                deleteLocalPhotos();
                downloadPhotos(remote.getPendingDownloadPhotos(), 0, false);
            }
        });
    }

    /**
     * The row RemotePhotoDataManager.addPhoto stores, from a file the server listed.
     */
    private JSONObject photoJSON(RijiFile file) {
        JSONObject photo = new JSONObject();
        try {
            photo.put("id", file.getFileId());
            photo.put("name", file.getFileName());
            photo.put("updatetime", String.valueOf(file.getMtime()));
            photo.put("size", file.getSize());
            photo.put("diaryid", file.getDiaryId());
            int[] ymd = PhotoDataManager.getYMDForName(file.getFileName());
            // A name from which year, month and day cannot be read gets no date keys.
            if (ymd != null) {
                photo.put("year", ymd[0]);
                photo.put("month", ymd[1]);
                photo.put("day", ymd[2]);
            }
        } catch (JSONException e) {
            // A JSON error is only printed, and the partly filled object is still returned for
            // storing.
            e.printStackTrace();
        }
        return photo;
    }

    /**
     * Photos uploaded earlier that the server no longer lists were deleted on another device.
     */
    private void deleteLocalPhotos() {
        PhotoDataManager photos = new PhotoDataManager(getDb());
        List<DiaryAsset> deleted = photos.getPendingDeletePhotos();
        // A null result means there is nothing to delete.
        if (deleted == null) {
            return;
        }
        for (DiaryAsset asset : deleted) {
            photos.delPhotoWithoutSyncWithName(asset.getAssetPath());
        }
    }

    /**
     * Downloads the server's photos missing here one by one and adds them to their days with the
     * server's id; a failed download is reported as ACTION_ERROR_DOWNLOAD once the others are done.
     */
    private void downloadPhotos(final List<Map<String, String>> pending, final int index, final boolean failed) {
        if (index >= pending.size()) {
            // Reached after every photo has been tried; any missed download turns the whole run's
            // outcome into ACTION_ERROR_DOWNLOAD.
            finish(failed ? ACTION_ERROR_DOWNLOAD : null);
            return;
        }
        final Map<String, String> photo = pending.get(index);
        final String name = photo.get("name");
        CloudPhotoManager.getInstance().loadFullImage(name, new CloudPhotoManager.EmptyHandler() {
            @Override
            public void callback() {
                String path = PhotoDataManager.localPathForName(name);
                // A missing file after loading counts as a failure but does not stop the remaining
                // downloads.
                if (path == null || !new File(path).exists()) {
                    downloadPhotos(pending, index + 1, true);
                    return;
                }
                int diaryid = Integer.parseInt(photo.get("diaryid"));
                PhotoDataManager photos = new PhotoDataManager(getDb());
                // The photo is added to its diary with the server's id before its remote row is
                // marked downloaded. The ids in the map are strings, parsed here.
                photos.addAsset(path, diaryid);
                photos.setPhotoUploaded(name, Integer.parseInt(photo.get("id")), diaryid);
                new RemotePhotoDataManager(getDb()).setDownloaded(photo.get("id"));
                downloadPhotos(pending, index + 1, failed);
            }
        });
    }
}

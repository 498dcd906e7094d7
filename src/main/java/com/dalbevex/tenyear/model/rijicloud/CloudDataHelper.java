/*
 * Runs a two-way sync between the local diary database and the cloud service through one shared
 * instance, as four steps chained on the inherited promise: get server IDs for local diaries that
 * lack one, pull changed records for each registered entity, push locally dirty rows, then compare
 * per-day data and move whole days each way. The pull, push and diary-ID steps repeat their
 * request until no further batch remains. Each step ends by calling resolve or reject on this same
 * object, so the chain either goes on or jumps to its error handler. Callers register a Callback
 * that gets localized progress text and then the outcome. State shared across steps is the entity
 * registry, the watcher list, the sync status and the stop flag, which every network round checks
 * before it posts.
 */
package com.dalbevex.tenyear.model.rijicloud;

import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.dalbevex.tenyear.DiaryApplication;
import com.dalbevex.tenyear.R;
import com.dalbevex.tenyear.common.Settings;
import com.dalbevex.tenyear.model.FastSyncClient;
import com.dalbevex.tenyear.model.cloud.CloudEntityContext;
import com.dalbevex.tenyear.model.cloud.DiaryCloudContext;
import com.dalbevex.tenyear.model.cloud.LocalDataManager;
import com.dalbevex.tenyear.model.cloud.MemoCloudContext;
import com.dalbevex.tenyear.model.cloud.MemorialCloudContext;
import com.dalbevex.tenyear.model.cloud.MonthPlanCloudContext;
import com.dalbevex.tenyear.model.cloud.RijiCloudConnect;
import com.dalbevex.tenyear.model.cloud.TagCloudContext;
import com.dalbevex.tenyear.model.manager.DiaryDataManager;
import com.dalbevex.tenyear.model.manager.MemorialDataManager;
import com.dalbevex.tenyear.model.manager.TagDataManager;
import com.dalbevex.tenyear.util.CommonCallback;
import com.dalbevex.tenyear.util.DateUtil;
import com.dalbevex.tenyear.util.SimplePromise;
import com.dalbevex.tenyear.util.StringUtil;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The helper is itself the promise: step callbacks call its inherited resolve and reject to drive
 * the chain built in syncData.
 */
public class CloudDataHelper extends SimplePromise {
    /**
     * Completion signal for one looping step; the recursive round methods pass the same instance
     * along and call success or failure on it when the loop ends.
     */
    private interface IteratorCallback {
        public void success();

        public void failure(String msg);
    }

    /**
     * syncProcess may fire many times with progress text; success or failure comes at the end of a
     * run, after which the listener is dropped from the watcher list.
     */
    public interface Callback {
        void syncProcess(String msg);

        void success();

        void failure(String msg);
    }

    private static final String LOG_TAG = "CloudDataHelper";
    /**
     * Listeners for the current run. success() and failure() empty the list after notifying, so a
     * listener is not carried into the next run.
     */
    private List<Callback> watchers = new ArrayList<>();

    public enum SyncStatusEnum {
        SyncStatusWaitting,
        SyncStatusRunning,
        SyncStatusStop,
        SyncStatusFinished,
        SyncStatusError,
    }

    /**
     * syncData sets Running, and the chain's end handlers set Finished or Error; nothing returns
     * it to Waiting.
     */
    private SyncStatusEnum syncState = SyncStatusEnum.SyncStatusWaitting;

    /**
     * Read at the start of each network round. A request already posted still completes and its
     * data is applied; the next round then fails with FastSyncClient.ACTION_SYNC_STOPED.
     */
    private boolean interrupt = false;

    /**
     * Does not cancel the request in flight. The round check rejects the chain, so watchers
     * receive failure with the stop action as the message and the status becomes Error.
     */
    public void stop() {
        this.interrupt = true;
    }

    /**
     * Notifies every watcher, then clears the list so later runs start with only their own
     * callers.
     */
    private void success() {
        for (Callback call : watchers) {
            call.success();
        }
        watchers.clear();
    }

    /**
     * Same as success(): every watcher hears the message once, then the list is emptied.
     */
    private void failure(String msg) {
        for (Callback call : watchers) {
            call.failure(msg);
        }
        watchers.clear();
    }

    /**
     * Progress only; watchers stay registered.
     */
    private void syncProcess(String msg) {
        for (Callback call : watchers) {
            call.syncProcess(msg);
        }
    }

    /**
     * Entity contexts keyed by their own entity name. Pull and push rounds walk the values in
     * HashMap order, which is not fixed, so the order of entities inside a request is unspecified.
     */
    private Map<String, CloudEntityContext> entities = new HashMap<>();

    /**
     * Registers five entity contexts; a context whose name matched an earlier one would replace
     * it. The diary and memo lines build one instance to read the name and store another.
     */
    private CloudDataHelper() {
        entities.put(new DiaryCloudContext().getEntityName(), new DiaryCloudContext());
        entities.put(new MemoCloudContext().getEntityName(), new MemoCloudContext());
        TagCloudContext tag = new TagCloudContext();
        entities.put(tag.getEntityName(), tag);
        MemorialCloudContext memorial = new MemorialCloudContext();
        entities.put(memorial.getEntityName(), memorial);
        MonthPlanCloudContext monthplan = new MonthPlanCloudContext();
        entities.put(monthplan.getEntityName(), monthplan);
    }

    /**
     * Built when the class loads, so getInstance always hands out this one helper and its shared
     * state.
     */
    private static CloudDataHelper instance = new CloudDataHelper();

    public static CloudDataHelper getInstance() {
        return instance;
    }

    /**
     * Action keys that log() turns into localized text; the diary-ID step reuses the pull message.
     */
    private static String ACTION_ALREADY_RUNNING = "ACTION_ALREADY_RUNNING";
    private static String ACTION_PUSH = "PUSH";
    private static String ACTION_PULL_DIARYID = "PULL_DIARYID";
    private static String ACTION_PULL = "PULL";
    private static String ACTION_CHECKALL = "CHECKALL";
    private static String ACTION_START = "START";
    private static String ACTION_FINISHED = "FINISHED";
    private static String ACTION_ERROR = "ERROR";

    /**
     * Maps an action key to localized text, writes it to the Android log and forwards it to every
     * watcher as progress. Only ERROR uses the message argument, appending it after the localized
     * prefix; a key matching none of the branches yields an empty string.
     */
    private void log(String action, String message) {
        String log = "";
        if (ACTION_ALREADY_RUNNING.equals(action)) {
            log = DiaryApplication.getContext().getString(R.string.msg_already_sync);
        } else if (ACTION_START.equals(action)) {
            log = DiaryApplication.getContext().getString(R.string.msg_sync_start);
        } else if (ACTION_FINISHED.equals(action)) {
            log = DiaryApplication.getContext().getString(R.string.msg_sync_finish);
        } else if (ACTION_ERROR.equals(action)) {
            log = String.format(Locale.getDefault(), "%s %s", DiaryApplication.getContext().getString(R.string.msg_sync_error), message);
        } else if (ACTION_PULL.equals(action)) {
            log = DiaryApplication.getContext().getString(R.string.msg_sync_pull);
        } else if (ACTION_PULL_DIARYID.equals(action)) {
            log = DiaryApplication.getContext().getString(R.string.msg_sync_pull);
        } else if (ACTION_PUSH.equals(action)) {
            log = DiaryApplication.getContext().getString(R.string.msg_sync_push);
        } else if (ACTION_CHECKALL.equals(action)) {
            log = DiaryApplication.getContext().getString(R.string.msg_sync_checkall);
        }
        Log.i(LOG_TAG, log);
        this.syncProcess(log);
    }

    /**
     * Starts the chain or joins the one already running. Example: two calls while the first run is
     * on its push step leave two watchers, and both are told when that run ends.
     */
    public void syncData(final Callback callback) {
        // Cleared before the running check, so even a call that only joins a run cancels an
        // earlier stop() request.
        this.interrupt = false;
        // Only the Running state blocks a new run. A call made while running adds its callback,
        // which then hears how the running sync ends.
        if (this.syncState == SyncStatusEnum.SyncStatusRunning) {
            this.log(ACTION_ALREADY_RUNNING, "already running");
            watchers.add(callback);
            return;
        }
        // Chain callbacks hold only a weak reference and return silently if the helper is gone, in
        // which case no watcher is told.
        final WeakReference<CloudDataHelper> weakself = new WeakReference<CloudDataHelper>(this);
        this.syncState = SyncStatusEnum.SyncStatusRunning;
        this.log(ACTION_START, "start");
        watchers.add(callback);
        // Step order is fixed: diary IDs, pull, push, per-day check, then the finish handler. Each
        // step calls this helper's resolve(null) to continue or reject(msg) to reach the error
        // handler below.
        this.began().then(pullDiaryID())
                .then(pullData())
                .then(pushData())
                .then(checkAlldays())
                .then(new ResolveCallback() {
                    @Override
                    public void resolve(Object data) {
                        // Status is set before watchers are notified and cleared.
                        if (weakself.get() == null) return;
                        weakself.get().syncState = SyncStatusEnum.SyncStatusFinished;
                        weakself.get().log(ACTION_FINISHED, "finished");
                        weakself.get().success();
                    }
                })
                .error(new RejectCallback() {
                    @Override
                    public void reject(String msg) {
                        // Any step's reject lands here, including a stop; each watcher gets the
                        // message and the list is cleared.
                        if (weakself.get() == null) return;
                        weakself.get().syncState = SyncStatusEnum.SyncStatusError;
                        weakself.get().log(ACTION_ERROR, msg);
                        weakself.get().failure(msg);
                    }
                })
                .commit();
    }

    /**
     * Chain step wrapping the rsync_pull loop; the loop's outcome becomes resolve or reject on the
     * helper, and a failure is also logged as an error.
     */
    private ResolveCallback pullData() {
        final WeakReference<CloudDataHelper> weakself = new WeakReference<CloudDataHelper>(this);
        ResolveCallback resolveCallback = new ResolveCallback() {
            @Override
            public void resolve(Object data) {
                if (weakself.get() == null) return;
                weakself.get().log(ACTION_PULL, "start");
                weakself.get().pullDataUtilNoNext(new IteratorCallback() {
                    @Override
                    public void success() {
                        if (weakself.get() == null) return;
                        weakself.get().resolve(null);
                    }

                    @Override
                    public void failure(String msg) {
                        if (weakself.get() == null) return;
                        weakself.get().log(ACTION_ERROR, msg);
                        weakself.get().reject(msg);
                    }
                });
            }
        };
        return resolveCallback;
    }

    /**
     * One rsync_pull round: for every entity it sends the name and the local lastmodified mark
     * from LocalDataManager, applies the returned records, and repeats while any entity reports
     * more. Each new round rereads the marks after updateData has called ResetLocalVersion.
     */
    private void pullDataUtilNoNext(final IteratorCallback callback) {
        if (this.interrupt) {
            log(FastSyncClient.ACTION_SYNC_STOPED, "Stop");
            callback.failure(FastSyncClient.ACTION_SYNC_STOPED);
            return;
        }
        final WeakReference<CloudDataHelper> weakself = new WeakReference<CloudDataHelper>(this);
        Collection<CloudEntityContext> entities = this.entities.values();
        JSONArray entityArr = new JSONArray();
        for (CloudEntityContext entity : entities) {
            JSONObject obj = new JSONObject();
            String lastmodified = LocalDataManager.GetLastmodified(entity);
            try {
                obj.put("name", entity.getEntityName());
                obj.put("lastmodified", lastmodified);
                entityArr.put(obj);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        JSONObject param = new JSONObject();
        try {
            param.put("entities", entityArr);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Body is {"entities":[{"name":..,"lastmodified":..},..]}. A non-null msg means the
        // request failed and ends the loop with that message.
        RijiCloudConnect.getInstance().getClient().post("rsync_pull", param, new CommonCallback.JSONCallback() {
            @Override
            public void handler(JSONObject result, String msg) {
                if (weakself.get() == null) return;
                if (msg != null) {
                    callback.failure(msg);
                    return;
                }
                // Records sit under "data", one block per entity name.
                boolean next = updateData(result.optJSONObject("data"));
                if (next) {
                    pullDataUtilNoNext(callback);
                } else {
                    callback.success();
                }
            }
        });
    }

    /**
     * Applies one pull response: for each registered entity with a block in data, every object in
     * its "list" goes to updateForData, then ResetLocalVersion runs for that entity. Example:
     * diary {next:true, list of 2} and tag {next:false, empty list} gives two diary updates, no
     * tag work, and a return of true.
     */
    private boolean updateData(JSONObject data) {
        boolean next = false;
        for (CloudEntityContext entity : entities.values()) {
            JSONObject list = data.optJSONObject(entity.getEntityName());
            if (list == null) continue;
            // Taken before the empty-list check, so an entity reporting next with no items still
            // triggers another round.
            next = next ? next : list.optBoolean("next");
            JSONArray arr = list.optJSONArray("list");
            if (arr == null || arr.length() == 0) continue;
            for (int i = 0; i < arr.length(); i++) {
                JSONObject item = arr.optJSONObject(i);
                if (item == null) continue;
                entity.updateForData(item);
            }
            // Reached only when the list had at least one entry.
            LocalDataManager.ResetLocalVersion(entity);

            // The tag manager's cache is cleared only for the tag context, after its rows were
            // updated.
            if (entity instanceof TagCloudContext) {
                TagDataManager.ClearCache();
            }
        }
        return next;
    }

    /**
     * Chain step wrapping the rsync_push loop, which repeats while some entity filled its batch.
     */
    private ResolveCallback pushData() {
        final WeakReference<CloudDataHelper> weakself = new WeakReference<CloudDataHelper>(this);
        ResolveCallback resolveCallback = new ResolveCallback() {
            @Override
            public void resolve(Object data) {
                if (weakself.get() == null) return;
                weakself.get().log(ACTION_PUSH, "start");
                weakself.get().pushDataUtilNoNext(new IteratorCallback() {
                    @Override
                    public void success() {
                        if (weakself.get() == null) return;
                        weakself.get().resolve(null);
                    }

                    @Override
                    public void failure(String msg) {
                        if (weakself.get() == null) return;
                        weakself.get().log(ACTION_ERROR, msg);
                        weakself.get().reject(msg);
                    }
                });
            }
        };
        return resolveCallback;
    }

    /**
     * One rsync_push round: normalizes lastmodified, reads at most limit dirty rows per entity,
     * sends all entities in one request, and after a good response marks the sent rows synced and
     * stores server IDs returned for diaries and memorials.
     */
    private void pushDataUtilNoNext(final IteratorCallback callback) {
        if (this.interrupt) {
            log(FastSyncClient.ACTION_SYNC_STOPED, "Stop");
            callback.failure(FastSyncClient.ACTION_SYNC_STOPED);
            return;
        }
        final WeakReference<CloudDataHelper> weakself = new WeakReference<CloudDataHelper>(this);
        Collection<CloudEntityContext> entities = this.entities.values();
        // Batch size per entity per round, and the threshold updateDirtyData uses to decide on
        // another round.
        final int limit = 120;
        final JSONArray entitiesData = new JSONArray();
        SQLiteDatabase db = DiaryApplication.getDbHelper().getWritableDatabase();
        for (CloudEntityContext entity : entities) {
            // cursorToMap sends lastmodified as a whole number and SetDirtyDataSynced clears only
            // the rows still holding what was sent, so a fractional or NULL lastmodified is made
            // whole (NULL becomes now) before the rows are read.
            db.execSQL(String.format("update %s set lastmodified = ifnull(cast(lastmodified as integer), ?) where (dirty = 1 or dirty is null) and (lastmodified is null or lastmodified <> cast(lastmodified as integer))", entity.getTableName()),
                    new Object[]{DateUtil.timestampFromDate(new Date())});
            JSONObject item = new JSONObject();
            // The rows stay referenced from entitiesData, so the response handler marks exactly
            // the batch that was sent.
            JSONArray dirtyData = LocalDataManager.GetDirtyData(entity, limit);
            try {
                item.put("name", entity.getEntityName());
                item.put("data", dirtyData);
                entitiesData.put(item);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        JSONObject param = new JSONObject();
        try {
            param.put("entities", entitiesData);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Body is {"entities":[{"name":..,"data":[rows]},..]}.
        RijiCloudConnect.getInstance().getClient().post("rsync_push", param, new CommonCallback.JSONCallback() {
            @Override
            public void handler(JSONObject result, String msg) {
                if (weakself.get() == null) return;
                if (msg != null) {
                    callback.failure(msg);
                    return;
                }
                // Rows are marked synced only after the server answered without error, so a failed
                // push leaves them dirty for a later run.
                boolean hasMore = weakself.get().updateDirtyData(entitiesData, limit);
                // IDs the server assigned to pushed diaries and memorials come back under these
                // keys.
                if (result.has("Diary")) {
                    weakself.get().updatePushedDiaryID(result.optJSONArray("Diary"));
                }
                if (result.has("Memorial")) {
                    weakself.get().updatePushedMemorialID(result.optJSONArray("Memorial"));
                }
                if (hasMore) {
                    weakself.get().pushDataUtilNoNext(callback);
                } else {
                    callback.success();
                }
            }
        });
    }

    /**
     * Passes each sent entity's rows to SetDirtyDataSynced by name and reports whether any batch
     * was full. With maxCount 120: 120 rows sent gives true and another round; 119 gives false. An
     * entity with exactly 120 dirty rows costs one extra round that sends none and then stops.
     */
    private boolean updateDirtyData(JSONArray array, int maxCount) {
        boolean hasMore = false;
        for (int i = 0; i < array.length(); i++) {
            JSONObject item = array.optJSONObject(i);
            if (item == null) continue;
            String name = item.optString("name");
            if (name == null) continue;
            JSONArray dirtydata = item.optJSONArray("data");
            if (dirtydata == null) continue;
            LocalDataManager.SetDirtyDataSynced(name, dirtydata);
            hasMore = hasMore ? hasMore : !(dirtydata.length() < maxCount);
        }
        return hasMore;
    }

    /**
     * Chain step for per-day reconciliation; on success the local date is stored under
     * KEY_LAST_SYNC_CHECKALL before the chain continues.
     */
    private ResolveCallback checkAlldays() {
        final WeakReference<CloudDataHelper> weakself = new WeakReference<CloudDataHelper>(this);
        ResolveCallback resolveCallback = new ResolveCallback() {
            @Override
            public void resolve(Object data) {
                if (weakself.get() == null) return;
                // Taken when the step starts, so a run crossing midnight stores the day it
                // started.
                final String today = DateUtil.formatLocalDate(new Date());
                Settings.getStringValue("KEY_LAST_SYNC_CHECKALL");
                weakself.get().log(ACTION_CHECKALL, "start");
                weakself.get().checkAlldaysWithSuccess(new IteratorCallback() {
                    @Override
                    public void success() {
                        if (weakself.get() == null) return;
                        Settings.setStringValue("KEY_LAST_SYNC_CHECKALL", today);
                        weakself.get().resolve(null);
                    }

                    @Override
                    public void failure(String msg) {
                        if (weakself.get() == null) return;
                        weakself.get().log(ACTION_ERROR, msg);
                        weakself.get().reject(msg);
                    }
                });
            }
        };
        return resolveCallback;
    }

    /**
     * Posts an empty body to alldays for the server's per-day summary, lets
     * LocalDataManager.CheckAlldays split days into "pull" and "push" lists, pushes the local
     * diaries of the push days and, only if that succeeds, pulls the server diaries of the pull
     * days.
     */
    private void checkAlldaysWithSuccess(final IteratorCallback callback) {
        if (this.interrupt) {
            log(FastSyncClient.ACTION_SYNC_STOPED, "Stop");
            callback.failure(FastSyncClient.ACTION_SYNC_STOPED);
            return;
        }
        final WeakReference<CloudDataHelper> weakself = new WeakReference<CloudDataHelper>(this);

        JSONObject param = new JSONObject();
        RijiCloudConnect.getInstance().getClient().post("alldays", param, new CommonCallback.JSONCallback() {
            @Override
            public void handler(JSONObject result, String msg) {
                if (weakself.get() == null) return;
                if (msg != null) {
                    callback.failure(msg);
                    return;
                }
                String data = result.optString("data");
                // CheckAlldays gets the raw "data" string; both lists are used exactly as it
                // returns them.
                Map<String, List<String>> needsync = LocalDataManager.CheckAlldays(data);
                final List<String> todownload = needsync.get("pull");
                final List<String> touploaddays = needsync.get("push");
                // Pull runs inside the push success callback, so a failed push skips the pull
                // entirely.
                weakself.get().pushDataWithDays(touploaddays, new IteratorCallback() {
                    @Override
                    public void success() {
                        if (weakself.get() == null) return;
                        weakself.get().pullDataWithDays(todownload, callback);
                    }

                    @Override
                    public void failure(String msg) {
                        // A failed day push is reported to the caller with its own message.
                        callback.failure(msg);
                    }
                });
            }
        });
    }

    /**
     * Sends the diary rows of the given days in the same rsync_push format as pushDataUtilNoNext,
     * but only for the diary entity, in a single request, and without marking rows synced or
     * reading IDs from the response.
     */
    private void pushDataWithDays(List<String> days, final IteratorCallback callback) {
        if (this.interrupt) {
            log(FastSyncClient.ACTION_SYNC_STOPED, "Stop");
            callback.failure(FastSyncClient.ACTION_SYNC_STOPED);
            return;
        }
        final WeakReference<CloudDataHelper> weakself = new WeakReference<CloudDataHelper>(this);
        final JSONArray entitiesData = new JSONArray();
        {
            DiaryCloudContext entity = new DiaryCloudContext();
            JSONObject item = new JSONObject();
            JSONArray dirtyData = LocalDataManager.GetDataWithDays(days, entity);
            try {
                item.put("name", entity.getEntityName());
                item.put("data", dirtyData);
                entitiesData.put(item);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        JSONObject param = new JSONObject();
        try {
            param.put("entities", entitiesData);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        RijiCloudConnect.getInstance().getClient().post("rsync_push", param, new CommonCallback.JSONCallback() {
            @Override
            public void handler(JSONObject result, String msg) {
                if (weakself.get() == null) return;
                if (msg != null) {
                    callback.failure(msg);
                    return;
                }
                // Success means only that the request returned no error message; the response body
                // is not read.
                callback.success();
            }
        });
    }

    /**
     * Asks rsync_pull_days for the given days and writes each returned diary through
     * updateForData. Unlike updateData, no ResetLocalVersion follows.
     */
    private void pullDataWithDays(List<String> days, final IteratorCallback callback) {
        if (this.interrupt) {
            log(FastSyncClient.ACTION_SYNC_STOPED, "Stop");
            callback.failure(FastSyncClient.ACTION_SYNC_STOPED);
            return;
        }
        final WeakReference<CloudDataHelper> weakself = new WeakReference<CloudDataHelper>(this);

        JSONObject param = new JSONObject();
        JSONArray daysJSONArry = new JSONArray();
        // Body is {"days":[..]}, one entry per day string in the order given.
        for (String item : days) {
            daysJSONArry.put(item);
        }
        try {
            param.put("days", daysJSONArry);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        RijiCloudConnect.getInstance().getClient().post("rsync_pull_days", param, new CommonCallback.JSONCallback() {
            @Override
            public void handler(JSONObject result, String msg) {
                if (weakself.get() == null) return;
                if (msg != null) {
                    callback.failure(msg);
                    return;
                }
                // A null result without an error message still counts as failure, while a missing
                // or empty list counts as success.
                if (result == null) {
                    callback.failure("check data error.");
                    return;
                }

                JSONArray list = result.optJSONArray("list");
                if (list == null || list.length() == 0) {
                    callback.success();
                    return;
                }
                // A fresh diary context is used here rather than the one held in entities.
                CloudEntityContext entity = new DiaryCloudContext();
                for (int i = 0; i < list.length(); i++) {
                    JSONObject item = list.optJSONObject(i);
                    if (item == null) continue;
                    entity.updateForData(item);
                }

                callback.success();
            }
        });
    }

    /**
     * First chain step: resolves at once when no local diary needs an ID, since the loop then
     * reports success straight away.
     */
    private ResolveCallback pullDiaryID() {
        final WeakReference<CloudDataHelper> weakself = new WeakReference<CloudDataHelper>(this);
        ResolveCallback resolveCallback = new ResolveCallback() {
            @Override
            public void resolve(Object data) {
                if (weakself.get() == null) return;
                weakself.get().log(ACTION_PULL_DIARYID, "start");
                weakself.get().pullDiaryIDUtilNoNext(0, new IteratorCallback() {
                    @Override
                    public void success() {
                        if (weakself.get() == null) return;
                        weakself.get().resolve(null);
                    }

                    @Override
                    public void failure(String msg) {
                        if (weakself.get() == null) return;
                        weakself.get().log(ACTION_ERROR, msg);
                        weakself.get().reject(msg);
                    }
                });
            }
        };
        return resolveCallback;
    }

    /**
     * Gets server diary IDs for the first diary that getFirstDirtyEmptyDiaryIDLastupdate returns,
     * paging with offset. Each round reads that first diary again, so the next request is built
     * from whatever row comes first after this round's writes. The loop ends when no such diary
     * remains, the server answers skip, or next is false.
     */
    private void pullDiaryIDUtilNoNext(final int offset, final IteratorCallback callback) {
        if (this.interrupt) {
            log(FastSyncClient.ACTION_SYNC_STOPED, "Stop");
            callback.failure(FastSyncClient.ACTION_SYNC_STOPED);
            return;
        }
        final WeakReference<CloudDataHelper> weakself = new WeakReference<CloudDataHelper>(this);
        final DiaryDataManager datamanager = new DiaryDataManager(DiaryApplication.getDbHelper().getWritableDatabase());
        // The row is read through the keys ZYEAR, ZMONTH, ZDAY, lastmodified and Z_PK.
        final JSONObject diary = datamanager.getFirstDirtyEmptyDiaryIDLastupdate();
        if (diary == null) {
            callback.success();
            return;
        }
        // The request names the diary's day and its lastmodified plus the paging offset.
        JSONObject param = new JSONObject();
        try {
            param.put("year", diary.optString("ZYEAR"));
            param.put("month", diary.optString("ZMONTH"));
            param.put("day", diary.optString("ZDAY"));
            param.put("lastmodified", diary.optString("lastmodified"));
            param.put("offset", offset);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Key captured before posting so the handler updates this same row after the response
        // arrives.
        final String pk = diary.optString("Z_PK");
        RijiCloudConnect.getInstance().getClient().post("rsync_pulldiaryid_v2", param, new CommonCallback.JSONCallback() {
            @Override
            public void handler(JSONObject result, String msg) {
                if (weakself.get() == null) return;
                if (msg != null) {
                    callback.failure(msg);
                    return;
                }

                // skip ends the whole step as success, without touching the queried row.
                boolean skip = result.optBoolean("skip");
                if (skip) {
                    callback.success();
                    return;
                }
                // IDs from the page are written before setDiaryLastupdateAndDirty runs on the
                // queried row.
                boolean next = weakself.get().updateDiaryID(result);
                DiaryDataManager dataman = new DiaryDataManager(DiaryApplication.getDbHelper().getWritableDatabase());
                dataman.setDiaryLastupdateAndDirty(pk);
                // Offset rule: if the page's first and last items share one lastmodified, the next
                // request skips past them; otherwise it starts again at 0. Example: offset 0 with
                // 50 items all at lastmodified 100 asks next with offset 50; 50 items spanning 100
                // to 140 asks with offset 0.
                if (next) {
                    JSONArray list = result.optJSONArray("list");
                    if (list != null) {
                        JSONObject first = list.optJSONObject(0);
                        JSONObject last = list.optJSONObject(list.length() - 1);
                        if (StringUtil.equals(first.optString("lastmodified"), last.optString("lastmodified"))) {
                            weakself.get().pullDiaryIDUtilNoNext(offset + list.length(), callback);
                        } else {
                            weakself.get().pullDiaryIDUtilNoNext(0, callback);
                        }
                    } else {
                        weakself.get().pullDiaryIDUtilNoNext(0, callback);
                    }
                } else {
                    callback.success();
                }
            }
        });
    }

    /**
     * Writes each listed item with setDiaryIDForData and returns the response's next flag; a
     * missing list returns false, which ends the loop.
     */
    private boolean updateDiaryID(JSONObject result) {
        JSONArray list = result.optJSONArray("list");
        if (list == null) {
            return false;
        }
        DiaryDataManager dataman = new DiaryDataManager(DiaryApplication.getDbHelper().getWritableDatabase());
        for (int i = 0; i < list.length(); i++) {
            JSONObject item = list.optJSONObject(i);
            dataman.setDiaryIDForData(item);
        }
        return result.optBoolean("next");
    }

    /**
     * Passes each returned item's lastmodified and id to setDiaryIDWithLastupdate, opening a new
     * manager per item.
     */
    private void updatePushedDiaryID(JSONArray array) {
        if (array == null) return;
        for (int i = 0; i < array.length(); i++) {
            JSONObject item = array.optJSONObject(i);
            DiaryDataManager dataman = new DiaryDataManager(DiaryApplication.getDbHelper().getWritableDatabase());
            dataman.setDiaryIDWithLastupdate(item.optString("lastmodified"), item.optString("id"));
        }
    }

    /**
     * Passes each returned item's lastmodified, dayname and id to setMemorialID, opening a new
     * manager per item.
     */
    private void updatePushedMemorialID(JSONArray array) {
        if (array == null) return;
        for (int i = 0; i < array.length(); i++) {
            JSONObject item = array.optJSONObject(i);
            MemorialDataManager dataman = new MemorialDataManager(DiaryApplication.getDbHelper().getWritableDatabase());
            dataman.setMemorialID(item.optString("lastmodified"), item.optString("dayname"), item.optString("id"));
        }
    }
}

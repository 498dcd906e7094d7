/*
 * Fetches diary photos, thumbnails and video covers from the Riji cloud and stores them at
 * PhotoDataManager's local paths. Each loadImage call queues a name and pushes it into an RxJava
 * stream throttled to 200 ms. The stream triggers loadFileTrunk, which signs every queued name in
 * one batch_sign_asset request and downloads the files on a one-thread executor. A weakly held
 * delegate hears when its name finishes, fails or is absent from the reply. loadFullImage and
 * loadThumbImage fetch a single file with a callback, and loadFullImageInView uses loadFullImage
 * to fill an ImageView through Glide.
 */
package com.dalbevex.tenyear.model;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import androidx.swiperefreshlayout.widget.CircularProgressDrawable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.request.RequestOptions;
import com.dalbevex.tenyear.R;
import com.dalbevex.tenyear.model.asset.DiaryAssetPhoto;
import com.dalbevex.tenyear.model.cloud.RijiCloudConnect;
import com.dalbevex.tenyear.model.manager.PhotoDataManager;
import com.dalbevex.tenyear.model.rijicloud.RijiClient;
import com.dalbevex.tenyear.util.CommonCallback;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.ObservableEmitter;
import io.reactivex.rxjava3.core.ObservableOnSubscribe;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.apache.http.util.TextUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CloudPhotoManager {

    /**
     * A completion callback with no result. It is called on success and on every failure path
     * alike, so the receiver must check for the file itself.
     */
    public interface  EmptyHandler {
        public void callback();

    }

    public interface CloudPhotoManagerDelegate {
        public void didLoadAsset();
    }

    /**
     * Remembers, for each queued file name, whether the thumbnail or the full file was asked for
     * and whom to tell when it is done. The weak reference lets a delegate be collected while its
     * download is pending. In that case it is simply not notified.
     */
    static class PhotoDownloadObserver {

        String name;
        boolean isThum;

        WeakReference<CloudPhotoManagerDelegate> delegateWeakRef;

        public PhotoDownloadObserver(String name, boolean isThum, CloudPhotoManagerDelegate delegate) {
            super();
            this.name = name;
            this.isThum = isThum;
            this.delegateWeakRef = new WeakReference<CloudPhotoManagerDelegate>(delegate);
        }
    }

    /**
     * Names queued since the last batch, drained by loadFileTrunk. Guarded by this object's
     * monitor, like downloadObserver.
     */
    private List<String> waitingFiles;

    /**
     * Keyed by file name. A second loadImage for the same name before the first finishes replaces
     * the first observer, so only the latest delegate and isThum are used.
     */
    private Map<String, PhotoDownloadObserver> downloadObserver;

    /**
     * Captured when the throttled stream is subscribed in the constructor. loadImage pushes names
     * through it.
     */
    private ObservableEmitter<String> emitter;

    /**
     * A single worker thread, so the download runnables submitted here run one at a time in
     * submission order.
     */
    private  ExecutorService executorService;

    /**
     * Eagerly created shared instance. The public constructor still allows separate instances,
     * each with its own queue, stream and executor.
     */
    private static CloudPhotoManager instance = new CloudPhotoManager();

    public static CloudPhotoManager getInstance() {
        return  instance;
    }

    public CloudPhotoManager() {
        super();
        this.waitingFiles = new ArrayList<>();
        this.downloadObserver = new HashMap<>();
        this.executorService = Executors.newFixedThreadPool(1);



        // Observable.create runs its subscribe body at subscription time, which here happens
        // during the constructor, so emitter is set before the constructor returns. throttleLast
        // passes only the last name of each 200 ms window, and that name is ignored because
        // loadFileTrunk drains the whole queue. So five loadImage calls within 200 ms lead to one
        // server request.
        Observable.create(new ObservableOnSubscribe<String>() {
                    @Override
                    public void subscribe(ObservableEmitter<String> emitter) throws Throwable {
                        CloudPhotoManager.this.emitter = emitter;
                    }
                }).throttleLast(200, TimeUnit.MILLISECONDS)
                .subscribe((filename)-> {
                    loadFileTrunk();
                });

    }

    /**
     * Synchronized with loadImage so that no name can be added between copying the queue and
     * clearing it.
     */
    public synchronized void loadFileTrunk() {

        if (waitingFiles.size() == 0) {
            return;
        }

        // Snapshot, then clear. Names queued after this point go to the next batch, and the reply
        // handler below works only on this copy.
        List<String> downloadFiles = new ArrayList<>(waitingFiles);
        waitingFiles.clear();

        JSONObject sendObject = new JSONObject();
        JSONArray reqArray = new JSONArray();
        for (String filename : downloadFiles) {
            reqArray.put(filename);
        }

        try {
            sendObject.put("list", reqArray);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The reply handler takes the lock itself when reading downloadObserver, since it may run
        // after this method has returned.
        RijiCloudConnect.getInstance().getClient().post("batch_sign_asset", sendObject, new CommonCallback.JSONCallback() {
            @Override
            public void handler(JSONObject object, String msg) {
                // A transport error or an empty reply counts as finished for every name in the
                // batch, so no delegate is left waiting.
                if ((msg != null) || (object == null)) {
                    for (String filename : downloadFiles) {
                        notifyFinishDownloadFile(filename);
                    }
                    return;
                }

                JSONArray urlListArray = object.optJSONArray("url_list");
                if ((urlListArray == null) || (urlListArray.length() == 0)) {
                    for (String filename : downloadFiles) {
                        notifyFinishDownloadFile(filename);
                    }
                    return;
                }

                // Names the reply leaves out are reported finished after the loop.
                List<String> missingFiles = new ArrayList<>(downloadFiles);
                for (int i=0;i<urlListArray.length();i++) {

                    JSONObject item = urlListArray.optJSONObject(i);
                    if (item == null) {
                        continue;
                    }

                    String url = item.optString("url");
                    String cover_url = item.optString("cover_url");
                    String thumurl = item.optString("thum");
                    String name = item.optString("name");
                    // Removing each answered name leaves only the unanswered ones. A batch [a.jpg,
                    // b.jpg] whose reply names only a.jpg leaves [b.jpg]. Entries that are not
                    // JSON objects are skipped and remove nothing.
                    missingFiles.remove(name);

                    PhotoDownloadObserver observer;
                    synchronized (CloudPhotoManager.this) {
                        observer = downloadObserver.get(name);
                    }

                    // If no observer is found (already notified, or never queued), the thumbnail
                    // is fetched by default. This choice sets both the URL field used and the
                    // local target path.
                    boolean isThum = observer == null ? true : observer.isThum;
                    String downloadPath = isThum ? thumurl : url;

                    Runnable runnable = new Runnable() {
                        @Override
                        public void run() {
                            // Temp names are prefixed by kind so that a thumbnail and a full
                            // download of the same name use different temp files.
                            String tempname = String.format("%s_%s", isThum ? "thum" : "file", name);
                            File file = RijiCloudConnect.getInstance().getClient().createTempFile(tempname);
                            RijiCloudConnect.getInstance().getClient().download(file, downloadPath, new RijiClient.FileHandler() {
                                @Override
                                public void success(File tempFile) {
                                    // Both outcomes go through didDownloadFile, which is what
                                    // notifies the delegate. On error it passes null, so nothing
                                    // is moved.
                                    didDownloadFile(tempFile, name, isThum, cover_url);
                                }

                                @Override
                                public void error(String msg) {
                                    didDownloadFile(null, name, isThum, cover_url);
                                }
                            });
                        }
                    };

                    executorService.execute(runnable);

                }

                for (String filename : missingFiles) {
                    notifyFinishDownloadFile(filename);
                }
            }
        });

    }

    /**
     * Queues a name and records its observer. The actual request happens at most once per throttle
     * window. If emitter is still null, the name waits in the queue until a later call triggers a
     * batch.
     */
    public synchronized void loadImage(final String filename, final boolean isThum, CloudPhotoManagerDelegate delegate) {
        waitingFiles.add(filename);
        downloadObserver.put(filename, new PhotoDownloadObserver(filename, isThum, delegate));

        if (emitter != null) {
            emitter.onNext(filename);
        }
    }

    /**
     * If the full file is already on disk it is shown at once. Otherwise a grey spinner is shown
     * while loadFullImage fetches the file. The callback then shows either the file or load_error,
     * depending on whether the file now exists.
     */
    public void loadFullImageInView(DiaryAssetPhoto asset, ImageView imageView, Context context, RequestOptions options) {
        if (asset.isAssetFileExists()) {
            RequestBuilder<Drawable> builder = Glide.with(context).load(PhotoDataManager.localPathForName(asset.getAssetPath()));
            if (options != null) {
                builder.apply(options);
            }
            builder.into(imageView);

        }
        else {
            CircularProgressDrawable circularProgressDrawable = new CircularProgressDrawable(context);
            circularProgressDrawable.setStrokeWidth(10f);
            circularProgressDrawable.setStrokeCap(Paint.Cap.ROUND);
            circularProgressDrawable.setCenterRadius(30f);
            circularProgressDrawable.setTint(Color.LTGRAY);
            circularProgressDrawable.setColorSchemeColors(Color.LTGRAY);
            Glide.with(context).load(circularProgressDrawable).into(imageView);

            CloudPhotoManager.getInstance().loadFullImage(asset.getAssetName(), new EmptyHandler() {
                @Override
                public void callback() {
                    // The handler may run off the main thread, so the Glide call is posted to the
                    // view's UI thread.
                    imageView.post(new Runnable() {
                        @Override
                        public void run() {
                            if (asset.isAssetFileExists()) {
                                RequestBuilder<Drawable> builder = Glide.with(context).load(PhotoDataManager.localPathForName(asset.getAssetPath()));
                                if (options != null) {
                                    builder.apply(options);
                                }
                                builder.into(imageView);
                            }
                            else {
                                Glide.with(context).load(R.drawable.load_error).into(imageView);
                            }
                        }
                    });

                }
            });
        }
    }

    /**
     * Unlike loadImage, this sends one name at once, with no queue or observer. It always fetches
     * the "url" field and stores the file at localPathForName. The handler is called on every
     * path: error, empty reply, and after the download succeeds or fails.
     */
    public void loadFullImage(final String filename, final EmptyHandler handler) {
        JSONObject sendObject = new JSONObject();
        JSONArray reqArray = new JSONArray();
        reqArray.put(filename);

        try {
            sendObject.put("list", reqArray);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        RijiCloudConnect.getInstance().getClient().post("batch_sign_asset", sendObject, new CommonCallback.JSONCallback() {
            @Override
            public void handler(JSONObject object, String msg) {
                if ((msg != null) || (object == null)) {
                    handler.callback();
                    return;
                }

                JSONArray urlListArray = object.optJSONArray("url_list");
                if ((urlListArray == null) || (urlListArray.length() == 0)) {
                    handler.callback();
                    return;
                }

                // Only the first entry is read, because the request carries one name.
                JSONObject item = urlListArray.optJSONObject(0);
                if (item == null) {
                    handler.callback();
                    return;
                }

                String url = item.optString("url");

                Runnable runnable = ()-> {
                    String tempname = String.format("%s_%s", "file", filename);
                    File file = RijiCloudConnect.getInstance().getClient().createTempFile(tempname);
                    RijiCloudConnect.getInstance().getClient().download(file, url, new RijiClient.FileHandler() {
                        @Override
                        public void success(File tempFile) {
                            String path = PhotoDataManager.localPathForName(filename);
                            moveFileToPath(tempFile, path);
                            handler.callback();
                        }

                        @Override
                        public void error(String msg) {
                            handler.callback();
                        }
                    });
                };

                executorService.execute(runnable);

            }
        });
    }

    /**
     * Same flow as loadFullImage, but it reads the "thum" URL and stores the file at
     * localThumPathForName.
     */
    public void loadThumbImage(final String filename, final EmptyHandler handler) {
        JSONObject sendObject = new JSONObject();
        JSONArray reqArray = new JSONArray();
        reqArray.put(filename);

        try {
            sendObject.put("list", reqArray);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        RijiCloudConnect.getInstance().getClient().post("batch_sign_asset", sendObject, new CommonCallback.JSONCallback() {
            @Override
            public void handler(JSONObject object, String msg) {
                if ((msg != null) || (object == null)) {
                    handler.callback();
                    return;
                }

                JSONArray urlListArray = object.optJSONArray("url_list");
                if ((urlListArray == null) || (urlListArray.length() == 0)) {
                    handler.callback();
                    return;
                }

                JSONObject item = urlListArray.optJSONObject(0);
                if (item == null) {
                    handler.callback();
                    return;
                }

                String url = item.optString("thum");

                Runnable runnable = ()-> {
                    String tempname = String.format("%s_%s", "thum", filename);
                    File file = RijiCloudConnect.getInstance().getClient().createTempFile(tempname);
                    RijiCloudConnect.getInstance().getClient().download(file, url, new RijiClient.FileHandler() {
                        @Override
                        public void success(File tempFile) {
                            String path = PhotoDataManager.localThumPathForName(filename);
                            moveFileToPath(tempFile, path);
                            handler.callback();
                        }

                        @Override
                        public void error(String msg) {
                            handler.callback();
                        }
                    });
                };

                executorService.execute(runnable);

            }
        });
    }



    /**
     * Synchronized because it is reached from network callbacks as well as from the caller's
     * thread. The entry is removed after notifying, so a delegate hears at most once per loadImage
     * call.
     */
    private synchronized void notifyFinishDownloadFile(String filename) {
        PhotoDownloadObserver observer = downloadObserver.get(filename);
        if (observer != null) {
            CloudPhotoManagerDelegate delegate = observer.delegateWeakRef.get();
            if (delegate != null) {
                delegate.didLoadAsset();
            }
            downloadObserver.remove(filename);
        }
    }

    /**
     * Replaces any existing file at the target and creates parent directories as needed, then
     * renames the temp file into place. Nothing happens if either argument is null.
     */
    private void moveFileToPath(File tempFile, String path) {
        if ((tempFile == null) || (path == null) ) {
            return;
        }

        File targetFile = new File(path);
        if (targetFile.exists()) {
            targetFile.delete();
        }
        if ((targetFile.getParentFile() != null) && (!targetFile.getParentFile().exists())) {
            targetFile.getParentFile().mkdirs();
        }
        tempFile.renameTo(targetFile);
    }

    /**
     * Finishes one batched item. It stores the file if one arrived, and when the reply gave a
     * cover_url it fetches the cover too. The delegate is notified only after the cover attempt,
     * so a view refreshing on didLoadAsset can find both files.
     */
    private void didDownloadFile(File tempFile, String filename, boolean isThum, String coverUrl) {

        if ((tempFile != null) && tempFile.exists()) {
            moveFileToPath(tempFile, isThum ? PhotoDataManager.localThumPathForName(filename) : PhotoDataManager.localPathForName(filename));
        }

        // optString returns "" for a missing key, so items without a cover are notified right
        // away.
        if (TextUtils.isEmpty(coverUrl)) {
            notifyFinishDownloadFile(filename);
            return;
        }

        // The cover is saved as a jpg under the video's name. For example, clip.mp4 downloads to
        // temp name cover_clip.jpg and is moved to localPathForName("clip.jpg"). replace swaps
        // every "mp4" in the name, not only the extension.
        String tempname = String.format("cover_%s", filename).replace("mp4", "jpg");
        File coverFile = RijiCloudConnect.getInstance().getClient().createTempFile(tempname);
        RijiCloudConnect.getInstance().getClient().download(coverFile, coverUrl, new RijiClient.FileHandler() {
            @Override
            public void success(File tempFile) {
                moveFileToPath(tempFile,  PhotoDataManager.localPathForName(filename.replace("mp4", "jpg")));
                notifyFinishDownloadFile(filename);
            }

            @Override
            public void error(String msg) {
                notifyFinishDownloadFile(filename);
            }
        });



    }


}

/*
 * Lists fonts from a server, downloads them into the app's external Downloads folder and loads the
 * chosen one as a Typeface. The chosen file name is kept in Settings; DefaultFont resolves it
 * against that folder and caches the Typeface in a static map keyed by name. loadFontList fetches
 * a JSON array on a worker thread and passes the result back through the handler, keeping it for
 * later calls. downloadFont writes a font's file in the background while a LoadingDialog shows
 * progress fed by a wrapped response body, and records each stage in the font map's "status"
 * entry.
 */
package com.dalbevex.tenyear.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.text.TextUtils;

import com.squareup.okhttp.Interceptor;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.squareup.okhttp.ResponseBody;
import com.dalbevex.tenyear.DiaryApplication;
import com.dalbevex.tenyear.R;
import com.dalbevex.tenyear.common.LoadingDialog;
import com.dalbevex.tenyear.common.Settings;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import okio.Buffer;
import okio.BufferedSource;
import okio.ForwardingSource;
import okio.Okio;
import okio.Source;

import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FontManager {

    private UpdateState updateState;
    private final OkHttpClient client = new OkHttpClient();
    /**
     * Both handlers bind to the looper of the thread that builds the FontManager, so it must be
     * built on a thread with a looper, and all posted callbacks run there.
     */
    private Handler downloadHandler = new Handler();

    public FontManager(Activity activity) {
        this.activity = activity;
    }

    /**
     * Shared by every instance for the life of the process; entries are keyed by file name, so
     * switching the default font back reuses the earlier Typeface.
     */
    private static HashMap<String, Typeface> fontCache = new HashMap<>();

    /**
     * Returns null and caches nothing when no font is set (new File with a null name throws and is
     * caught), when the name escapes the folder, or when the file cannot be read, so the next call
     * tries again.
     */
    public static Typeface DefaultFont(Context context) {
        String file = GetDefaultFont();

        Typeface font = fontCache.get(file);
        if (font == null) {
            try {
                File fontFile = resolveFontFile(context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), file);
                if (fontFile == null) {
                    return null;
                }
                font = Typeface.createFromFile(fontFile);
            } catch (Exception ex) {
                return null;
            }

            fontCache.put(file, font);
        }

        return font;
    }

    /**
     * Accepts a name only if its canonical path lies under the folder's canonical path plus a
     * separator. Example: folder /a/Download with name "../f.ttf" resolves to /a/f.ttf, which does
     * not start with "/a/Download/", so null is returned; absolute names are rejected the same
     * way. With a null folder the working directory becomes the base, and an IOException also
     * gives null.
     */
    private static File resolveFontFile(File dir, String name) {
        File file = new File(dir, name);
        try {
            String base = (dir != null ? dir : new File("")).getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(base) ? file : null;
        } catch (IOException e) {
            return null;
        }
    }

    public static String GetDefaultFont() {
        return Settings.getStringValue(Settings.KEY_FONT_FILE);
    }

    public static void SetDefaultFont(String file) {
        Settings.setStringValue(Settings.KEY_FONT_FILE, file);
    }

    /**
     * An entry without a file name counts as downloaded and so needs no download, while a name
     * that escapes the folder counts as not downloaded.
     */
    public boolean isFontDownloaded(Map<String, String> font) {
        String fontFile = font.get("file");

        if (TextUtils.isEmpty(fontFile)) {
            return true;
        }

        File file = resolveFontFile(activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), fontFile);
        return file != null && file.exists();
    }

    /**
     * A cached list is handed back at once on the caller's thread; otherwise the listener is
     * called later on the handler's thread. A network failure delivers null and caches nothing.
     */
    public void loadFontList(FontListener listener) {
        if (fontList != null) {
            listener.didLoadedFontList(fontList);
            return;
        }

        // Filled apart and kept only once loaded, so a failed load is tried again by the next call.
        final List<Map<String, String>> list = new ArrayList<>();
        new Thread(new Runnable() {
            public void run() {
                final String url = Settings.serverURL(DiaryApplication.getContext().getString(R.string.FONT_API_URL));

                Request request = new Request.Builder()
                        .url(url)
                        .build();

                OkHttpClient client = new OkHttpClient();
                String responseText = null;

                try {
                    // execute blocks until the response arrives, which is why this runs on its own
                    // thread.
                    Response response = client.newCall(request).execute();
                    responseText = response.body().string();
                } catch (IOException e) {
                    e.printStackTrace();
                }

                if (responseText == null) {
                    handler.post(new Runnable() {
                        public void run() {
                            listener.didLoadedFontList(null);
                        }
                    });
                    return;
                }

                try {
                    JSONArray array = new JSONArray(responseText);
                    for (int i = 0; i < array.length(); i++) {
                        final JSONObject item = array.getJSONObject(i);
                        // Each entry becomes a string map; optString gives an empty string for a
                        // missing key, and "vip" is stored as "1" or "0", false when absent.
                        list.add(new HashMap<String, String>() {{
                            put("name", item.optString("name"));
                            put("file", item.optString("file"));
                            put("url", item.optString("url"));
                            put("vip", item.optBoolean("vip") ? "1" : "0");
                        }});
                    }
                } catch (JSONException e) {
                    // Entries parsed before the error stay in the list, which is still delivered
                    // and cached below.
                    e.printStackTrace();
                }

                handler.post(new Runnable() {
                    public void run() {
                        // fontList is set only after the whole array has been read, and on the
                        // same thread that checks it at the top of this method.
                        fontList = list;
                        listener.didLoadedFontList(list);
                    }
                });
            }
        }).start();
    }

    private Activity activity;
    /**
     * Per instance; null until the first load that got a response.
     */
    private List<Map<String, String>> fontList = null;

    protected Handler handler = new Handler();

    public interface FontListener {
        void didLoadedFontList(List<Map<String, String>> fontList);
    }

    /**
     * Does nothing unless the font has both a url and a file name. The status map must be mutable,
     * since setUpdateState puts into it.
     */
    public void downloadFont(final Map<String, String> font, final FontDownloadListener callback) {
        if (TextUtils.isEmpty(font.get("url"))) {
            return;
        }

        if (TextUtils.isEmpty(font.get("file"))) {
            return;
        }

        // Without mounted external storage the URL is handed to any activity that views it, and no
        // dialog or status change follows.
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(font.get("url")));
            activity.startActivity(intent);
            return;
        }

        final String url = font.get("url");
        final String fileName = font.get("file");

        // Runs on the caller's thread before any work starts, so a list built on these maps can
        // show the downloading state at once.
        setUpdateState(UpdateState.DOWNLOADING, font);

        final LoadingDialog loading = new LoadingDialog(activity, activity.getString(R.string.download));

        loading.show();
        // Called on the download thread for every read; it posts to downloadHandler so that the
        // dialog changes on the handler's thread. Example: 512000 of 2048000 bytes gives 25, shown
        // as the progress text followed by "(25%)".
        final ProgressListener progressListener = new ProgressListener() {
            @Override
            public void update(long bytesRead, long contentLength, boolean done) {
                // A length of 0 or -1 (unknown) gives no percentage.
                int progress = contentLength > 0 ? (int) (bytesRead * 100 / contentLength) : 0;

                // done is true once the body's source reports end of stream, which happens when
                // IOUtils.copy has read everything. Only then is the success status set, and the
                // callback runs after the dialog closes.
                if (done) {
                    downloadHandler.post(new Runnable() {
                        public void run() {
                            setUpdateState(UpdateState.DOWNLOAD_SUCCESS, font);
                            loading.dismiss(activity.getString(R.string.download_success), new LoadingDialog.DismissCallback() {
                                @Override
                                public void didDismiss() {
                                    if (callback != null) {
                                        callback.didDownloadedFont(font);
                                    }
                                }
                            });
                        }
                    });
                } else {
                    downloadHandler.post(new Runnable() {
                        public void run() {
                            loading.setMessage(String.format(Locale.getDefault(), "%s(%d%%)",
                                    activity.getString(R.string.downloading_progress), progress));
                        }
                    });
                }
            }
        };
        // Each download counts its progress on its own copy of the client, so the listeners of
        // earlier downloads do not fire again.
        final OkHttpClient client = this.client.clone();
        // A network interceptor swaps every response body for one that reports progress as it is
        // read.
        client.networkInterceptors().add(new Interceptor() {
            @Override
            public Response intercept(Chain chain) throws IOException {
                Response response = chain.proceed(chain.request());
                return response.newBuilder()
                        .body(new ProgressResponseBody(response.body(), progressListener))
                        .build();
            }
        });

        new Thread(new Runnable() {
            @Override
            public void run() {
                // A name that escapes the folder ends with an error status and a dismissed dialog.
                File file = resolveFontFile(activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), fileName);
                if (file == null) {
                    downloadHandler.post(new Runnable() {
                        public void run() {
                            setUpdateState(UpdateState.DOWNLOAD_ERROR, font);
                            loading.dismissError(activity.getString(R.string.check_version_download_error));
                        }
                    });
                    return;
                }
                // An existing file counts as downloaded without contacting the server.
                if (file.exists()) {
                    downloadHandler.post(new Runnable() {
                        public void run() {
                            setUpdateState(UpdateState.DOWNLOAD_SUCCESS, font);
                            loading.dismiss();
                            if (callback != null) {
                                callback.didDownloadedFont(font);
                            }
                        }
                    });
                    return;
                }

                Request request = new Request.Builder()
                        .url(url)
                        .build();


                // If mkdirs fails, opening the stream below throws FileNotFoundException, an
                // IOException, and takes the error branch.
                if (!file.getParentFile().exists()) {
                    file.getParentFile().mkdirs();
                }
                Response response = null;
                try {
                    response = client.newCall(request).execute();
                } catch (IOException e) {
                    e.printStackTrace();
                }

                // A failed call leaves response null, and a non-2xx status fails isSuccessful;
                // both go to the error branch. A successful copy posts nothing here, because the
                // progress listener's final report handles success.
                if (response != null && response.isSuccessful()) {
                    try (FileOutputStream out = new FileOutputStream(file)) {
                        IOUtils.copy(response.body().byteStream(), out);
                    } catch (IOException e) {
                        e.printStackTrace();
                        // A partial file would later count as downloaded.
                        file.delete();
                        downloadHandler.post(new Runnable() {
                            public void run() {
                                setUpdateState(UpdateState.DOWNLOAD_ERROR, font);
                                loading.dismissError(activity.getString(R.string.check_version_download_error));
                            }
                        });
                    }
                } else {
                    downloadHandler.post(new Runnable() {
                        public void run() {
                            setUpdateState(UpdateState.DOWNLOAD_ERROR, font);
                            loading.dismissError(activity.getString(R.string.check_version_download_error));
                        }
                    });
                }
            }
        }).start();
    }

    public interface FontDownloadListener {
        void didDownloadedFont(Map<String, String> font);
    }

    /**
     * Puts a localized text into the font map's "status" entry for the three download states only.
     * CHECK_ERROR and IS_NEW change just the field, and NEED_UPDATE matches no case, so it leaves
     * the map alone as well.
     */
    private void setUpdateState(UpdateState state, Map<String, String> font) {
        updateState = state;

        if (updateState == null) {
            return;
        }

        switch (updateState) {
            case CHECK_ERROR:
                break;
            case IS_NEW:
                break;
            case DOWNLOAD_ERROR:
                font.put("status", activity.getString(R.string.check_version_download_error));
                break;
            case DOWNLOAD_SUCCESS:
                font.put("status", activity.getString(R.string.check_version_download_success));
                break;
            case DOWNLOADING:
                font.put("status", activity.getString(R.string.check_version_downloading));
                break;
        }
    }

    private enum UpdateState {
        CHECK_ERROR,
        IS_NEW,
        NEED_UPDATE,
        DOWNLOADING,
        DOWNLOAD_ERROR,
        DOWNLOAD_SUCCESS,
    }

    /**
     * Wraps an OkHttp body so that every read of its source reports the running byte count;
     * content type and length pass through unchanged.
     */
    private static class ProgressResponseBody extends ResponseBody {

        private final ResponseBody responseBody;
        private final ProgressListener progressListener;
        private BufferedSource bufferedSource;

        public ProgressResponseBody(ResponseBody responseBody, ProgressListener progressListener) {
            this.responseBody = responseBody;
            this.progressListener = progressListener;
        }

        @Override
        public MediaType contentType() {
            return responseBody.contentType();
        }

        @Override
        public long contentLength() throws IOException {
            return responseBody.contentLength();
        }

        @Override
        public BufferedSource source() throws IOException {
            // Built once and reused, so the running total in the forwarding source carries across
            // all reads of this body.
            if (bufferedSource == null) {
                bufferedSource = Okio.buffer(source(responseBody.source()));
            }
            return bufferedSource;
        }

        private Source source(Source source) {
            return new ForwardingSource(source) {
                long totalBytesRead = 0L;

                @Override
                public long read(Buffer sink, long byteCount) throws IOException {
                    long bytesRead = super.read(sink, byteCount);
                    // read() returns the number of bytes read, or -1 if this source is exhausted.
                    totalBytesRead += bytesRead != -1 ? bytesRead : 0;
                    // Reports on every read, including the final -1. Example: length 1000 read as
                    // 600 and 400 and then -1 gives (600, false), (1000, false) and (1000, true).
                    // The length is -1 when the server sends none.
                    progressListener.update(totalBytesRead, responseBody.contentLength(), bytesRead == -1);
                    return bytesRead;
                }
            };
        }
    }

    interface ProgressListener {
        void update(long bytesRead, long contentLength, boolean done);
    }
}
